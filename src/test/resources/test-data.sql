INSERT INTO next_id VALUES ('articles', 41);
CREATE TABLE articles (id INT PRIMARY KEY, title VARCHAR(100));
INSERT INTO articles VALUES (1, 'Roses'), (2, 'Tulips'), (3, 'Ferns');
INSERT INTO vgn_ci VALUES
    (11, '1', 'Record', 'Live', 'articles', 'dbhost', 'content'),
    (12, '2', 'Record', 'Staged', 'articles', 'dbhost', 'content'),
    (13, '3', 'Record', 'Live', 'articles', 'dbhost', 'content'),
    (14, '9', 'Record', 'Live', 'news', 'dbhost', 'content');
CREATE TABLE articles_v (vgn_ci_id INT, vNumber INT, id INT, title VARCHAR(100));
INSERT INTO articles_v VALUES (11, 1, 1, 'Roses'), (11, 2, 1, 'Red roses'), (12, 1, 2, 'Tulips');
INSERT INTO vgn_version_tag VALUES (1, 'spring'), (2, 'summer');
INSERT INTO vgn_version VALUES (1, 11, 1, 'y'), (1, 12, 1, 'y'), (2, 11, 2, 'y'), (2, 12, 1, 'n');
