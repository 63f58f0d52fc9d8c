import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second account on the stand-in, logged in over plain HTTP as a Generic terminal, reading its stream. */
final class Peer {
    final String user, password;
    /**
     * Filled by the reader thread, taken by expect; lines that expect skips are gone for good.
     */
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    Peer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        HttpURLConnection stream = open("isen");
        // Reading a header makes HttpURLConnection send the request and wait for the response
        // headers, so the login is done before the constructor returns.
        stream.getHeaderField("respuesta");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(stream.getInputStream(), StandardCharsets.UTF_8))) {
                // readLine drops the line break and trim the space before it, so "P \r\n" is
                // queued as "P"; an IOException just ends the thread.
                for (String line; (line = in.readLine()) != null;)
                    lines.add(line.trim());
            } catch (IOException ended) {
            }
        });
        // A daemon thread does not keep the JVM running after the tests.
        reader.setDaemon(true);
        reader.start();
    }

    /** Makes a request with the headers given as name, value, ...; returns its respuesta. */
    String request(String request, String... headers) throws IOException {
        HttpURLConnection connection = open(request, headers);
        String answer = connection.getHeaderField("respuesta");
        // The body is not read; only the header matters.
        connection.getInputStream().close();
        return answer;
    }

    private HttpURLConnection open(String request, String... headers) throws IOException {
        URL url = new URL("http://localhost:" + Host.service.port() + "/examples/servlet/MessengerServlet");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("username", user);
        connection.setRequestProperty("pwd", password);
        connection.setRequestProperty("peticion", request);
        // Headers come as name, value pairs; an odd count throws at the last name.
        for (int i = 0; i < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        return connection;
    }

    /** The next line of the stream that starts with the prefix, within 20 s. */
    String expect(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The timeout is recomputed on each poll so the 20 s covers all skipped lines together;
        // poll gives null at the deadline.
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
            if (line.startsWith(prefix))
                return line;
        throw new AssertionError(user + " got no line " + prefix);
    }
}
