package com.lanvenor.gix_knx2;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs stubs/gix_server.py, the stand-in GIX server, on a free localhost port with the given data,
 * and keeps every request line it prints.
 */
class StandIn {
    final int port;
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Process process;

    StandIn(String data_json) throws Exception {
        File data = File.createTempFile("gix_data", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), data_json.getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder("python3", "stubs/gix_server.py", "0", data.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.startsWith("LISTENING ")) throw new IllegalStateException("stand-in: " + first);
        // For "LISTENING 41234", substring(10) skips the ten-character prefix and leaves 41234.
        port = Integer.parseInt(first.substring(10).trim());
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) requests.add(line);
            } catch (Exception ignored) {
            }
        });
        // As a daemon, this reader never keeps the JVM running after the tests end.
        reader.setDaemon(true);
        reader.start();
    }

    long count(String request) {
        // Streaming a synchronized list needs its lock held, since the reader thread may add lines
        // at the same time.
        synchronized (requests) {
            return requests.stream().filter(request::equals).count();
        }
    }

    void stop() {
        process.destroy();
    }
}
