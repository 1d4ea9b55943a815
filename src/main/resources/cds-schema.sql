-- The tables the CDS client beans query. Tests and the example create their database from this
-- file. The visitor table's name is configured as $MYOMS$/omd/VISITOR_DB_TABLE.

-- DBConnection.getNextID: the next free id of each table
CREATE TABLE next_id (
    tblName VARCHAR(255) NOT NULL PRIMARY KEY,
    id INT NOT NULL
);

-- ContentFilter status filters: the state of each record of a content table
CREATE TABLE vgn_ci (
    vgn_ci_id INT NOT NULL PRIMARY KEY,
    RecordID VARCHAR(255) NOT NULL,
    Type VARCHAR(32) NOT NULL,
    State VARCHAR(32) NOT NULL,
    NameOfTable VARCHAR(255) NOT NULL,
    DatabaseServer VARCHAR(255) NOT NULL,
    DatabaseName VARCHAR(255) NOT NULL
);

-- ContentFilter version filters: version tags, and the version of each record under a tag.
-- A content table T is filtered through its version table T_v (vgn_ci_id, vNumber, T's columns).
CREATE TABLE vgn_version_tag (
    TagId INT NOT NULL PRIMARY KEY,
    Tag VARCHAR(255) NOT NULL
);

CREATE TABLE vgn_version (
    TagId INT NOT NULL,
    vgn_ci_id INT NOT NULL,
    vNumber INT NOT NULL,
    Filter CHAR(1) NOT NULL,
    PRIMARY KEY (TagId, vgn_ci_id)
);

-- VMultiValCookie: the values of each visitor's cookie chips, in order
CREATE TABLE vgn_visitor_cookie (
    visitor_id VARCHAR(255) NOT NULL,
    cookie_name VARCHAR(255) NOT NULL,
    chip_key VARCHAR(255) NOT NULL,
    value_index INT NOT NULL,
    chip_value VARCHAR(4000),
    PRIMARY KEY (visitor_id, cookie_name, chip_key, value_index)
);
