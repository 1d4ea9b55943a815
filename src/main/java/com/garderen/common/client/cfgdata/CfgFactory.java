package com.garderen.common.client.cfgdata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Builds config spaces from config cache files. A cache file is plain text, one variable a line:
 * its full name, '=' and its value (the rest of the line, possibly empty). A leading '*' marks an
 * interp variable. Blank lines and lines starting with '#' are skipped.
 */
public class CfgFactory {

    /**
     * Reads the cache file once. A file that cannot be read gives a config space whose every
     * lookup throws ConfigException with the reason.
     */
    public static IConfigSpace getConfigSpace(VgnConfigLocal local, String cacheFile) {
        return new CacheFileConfigSpace(cacheFile);
    }

    private static class CacheFileConfigSpace implements IConfigSpace {
        private Map<String, ConfigResult> variables = new HashMap<>();
        private TreeSet<String> nodes = new TreeSet<>();
        private String error = null;

        CacheFileConfigSpace(String cacheFile) {
            try {
                for (String line : Files.readAllLines(Paths.get(cacheFile), StandardCharsets.UTF_8)) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) continue;
                    boolean interp = line.startsWith("*");
                    if (interp) line = line.substring(1);
                    int eq = line.indexOf('=');
                    if (eq <= 0) throw new IOException("not a variable: " + line);
                    String name = line.substring(0, eq).trim();
                    variables.put(name, new ConfigResult(line.substring(eq + 1).trim(), interp));
                    // every path segment above the variable is a node
                    for (int slash = name.indexOf('/', 1); slash > 0; slash = name.indexOf('/', slash + 1)) {
                        nodes.add(name.substring(0, slash));
                    }
                }
            } catch (IOException e) {
                error = "cannot read config cache file " + cacheFile + ": " + e;
            }
        }

        public ConfigResult getConfigVariable(String name) throws ConfigException {
            if (error != null) throw new ConfigException(error);
            ConfigResult result = variables.get(name);
            if (result == null) throw new ConfigException(name + ": variable not found in config");
            return result;
        }

        public Vector getChildNodes(String path) throws ConfigException {
            if (error != null) throw new ConfigException(error);
            String parent = (path.endsWith("/") && path.length() > 1) ? path.substring(0, path.length() - 1) : path;
            Vector<String> children = new Vector<>();
            for (String node : nodes) {
                int last = node.lastIndexOf('/');
                String nodeParent = (last <= 0) ? "/" : node.substring(0, last);
                if (nodeParent.equals(parent)) children.add(node);
            }
            return children;
        }
    }
}
