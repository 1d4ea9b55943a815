package com.garderen.common.client.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The template metadata of each config id, read from its metafile cache. The metafile is plain
 * text, one template a line: id|type|path|table|extensions, where type is 1 (TSP), 2 (ASP) or 3
 * (JSP) and extensions are separated by spaces. Blank lines and lines starting with '#' are
 * skipped. An unknown path or id throws IllegalArgumentException.
 */
public class TemplateMetaData {
    private static TemplateMetaData instance = new TemplateMetaData();
    private static Map<String, Templates> configs = Collections.synchronizedMap(new HashMap<>());

    private static class Template {
        int id;
        int type;
        String table;
        String extensions;
    }

    /** The templates of one metafile. */
    private static class Templates {
        String metafile;
        Map<String, Template> byPath = new HashMap<>();
        Map<Integer, Template> byId = new HashMap<>();
    }

    private TemplateMetaData() {
    }

    public static TemplateMetaData getInstance() {
        return instance;
    }

    /**
     * Reads the metafile and makes it the template metadata of the current config id.
     */
    public static void initialize(String metafile) throws IOException {
        if (metafile == null) throw new IOException("no metafile cache configured");
        Templates templates = new Templates();
        templates.metafile = metafile;
        int lineNo = 0;
        for (String line : Files.readAllLines(Paths.get(metafile), StandardCharsets.UTF_8)) {
            lineNo++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            String[] fields = line.split("\\|", -1);
            if (fields.length != 5) throw new IOException(metafile + ":" + lineNo + ": expected id|type|path|table|extensions");
            Template template = new Template();
            try {
                template.id = Integer.parseInt(fields[0].trim());
                template.type = Integer.parseInt(fields[1].trim());
            } catch (NumberFormatException e) {
                throw new IOException(metafile + ":" + lineNo + ": " + e.getMessage());
            }
            template.table = fields[3].trim();
            template.extensions = fields[4].trim();
            templates.byPath.put(fields[2].trim(), template);
            templates.byId.put(template.id, template);
        }
        configs.put(VignettePageContext.getJspCfgId(), templates);
    }

    public int getTemplateId(String path) {
        Template template = current().byPath.get(path);
        if (template == null) throw new IllegalArgumentException("unknown template path: " + path);
        return template.id;
    }

    /** @return the template's valid extensions, separated by spaces */
    public String getExtension(int id) {
        return template(id).extensions;
    }

    public int getTemplateType(int id) {
        return template(id).type;
    }

    public String getTableName(int id) {
        return template(id).table;
    }

    private Template template(int id) {
        Template template = current().byId.get(id);
        if (template == null) throw new IllegalArgumentException("unknown template id: " + id);
        return template;
    }

    private Templates current() {
        Templates templates = configs.get(VignettePageContext.getJspCfgId());
        if (templates == null) throw new IllegalStateException("no template metadata loaded for config id " + VignettePageContext.getJspCfgId());
        return templates;
    }

    public String toString() {
        Templates templates = configs.get(VignettePageContext.getJspCfgId());
        if (templates == null) return "no template metadata for config id " + VignettePageContext.getJspCfgId();
        return templates.byId.size() + " templates from " + templates.metafile + " for config id " + VignettePageContext.getJspCfgId();
    }
}
