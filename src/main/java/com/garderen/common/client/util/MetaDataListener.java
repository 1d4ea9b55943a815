package com.garderen.common.client.util;

import com.garderen.cds.client.impl.CfgVarConstants;
import com.garderen.cds.client.impl.LocalConfigImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Reloads template metadata when notified. For each config id whose $MYJSP$/NOTIFICATION_PORT is
 * configured, one thread listens on that port at $MYJSP$/NOTIFICATION_HOST (every address when
 * no host is configured). Each connection is one notification: one line, whose text is ignored,
 * answered "OK" once that config id's metadata has been read again from its metafile cache, or
 * "ERROR" and the reason.
 */
public class MetaDataListener {
    private static MetaDataListener instance = new MetaDataListener();
    private static Set<String> started = new HashSet<>();

    private MetaDataListener() {
    }

    public static MetaDataListener getInstance() {
        return instance;
    }

    /**
     * Starts the listener of the current config id, once. With no port configured it starts
     * nothing.
     */
    public static synchronized void init() throws IOException {
        String configId = VignettePageContext.getJspCfgId();
        if (started.contains(configId)) return;
        LocalConfigImpl config = LocalConfigImpl.getInstance();
        String port = config.getConfigValue(CfgVarConstants.JSP_NOTIFICATION_PORT);
        if (port == null || port.length() == 0) return;
        String host = config.getConfigValue(CfgVarConstants.JSP_NOTIFICATION_HOST);
        InetAddress address = (host == null || host.length() == 0) ? null : InetAddress.getByName(host);
        ServerSocket server = new ServerSocket(Integer.parseInt(port.trim()), 50, address);
        Thread thread = new Thread(() -> listen(server, configId), "MetaDataListener " + configId);
        thread.setDaemon(true);
        thread.start();
        started.add(configId);
    }

    private static void listen(ServerSocket server, String configId) {
        VignettePageContext.setJspCfgId(configId);
        while (true) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                in.readLine();
                String answer = "OK";
                try {
                    TemplateMetaData.initialize(LocalConfigImpl.getInstance().getMetafileCache());
                } catch (Exception e) {
                    answer = "ERROR " + e.getMessage();
                    Log.debug("MetaDataListener: reload for " + configId + " failed: " + e);
                }
                OutputStream out = socket.getOutputStream();
                out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                Log.debug("MetaDataListener: " + e);
            }
        }
    }
}
