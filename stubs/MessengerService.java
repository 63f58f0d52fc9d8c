/*
 * Stand-in for the messenger service that the MIDlet talks to: not the real service, but a small
 * HTTP server on the JDK's com.sun.net.httpserver that answers the client's requests as the client
 * makes them (headers username, pwd, peticion; the answer in the header respuesta; notification
 * lines " \r\n"-ended on a streamed body or, for the Nokia terminal, queued for getb). Accounts come
 * from accounts.txt beside it; sessions, presence and messages are held in memory while it runs.
 * Start: java stubs/MessengerService.java [port] [accounts file]
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class MessengerService {

    /** An account of the data file; status is its network status, NLN while it is logged in here. */
    static class Account {
        final String address, password;
        String nick, status;
        final int emails;
        final List<String> contacts = new ArrayList<>();
        /** The MSG lines sent to this account; the id of each is its place here, from 1. */
        final List<String> messages = new ArrayList<>();
        Session session;

        Account(String[] fields) {
            address = fields[0];
            password = fields[1];
            nick = fields[2].replace("%20", " ");
            emails = Integer.parseInt(fields[3]);
            status = fields[4];
            Collections.addAll(contacts, fields[5].split(","));
        }
    }

    /** A login. Its lines wait in pending until its stream or a getb takes them. */
    static class Session {
        final boolean english;
        final Deque<String> pending = new ArrayDeque<>();
        int stream;
        boolean ended;

        Session(boolean english) {
            this.english = english;
        }

        synchronized void add(String line) {
            pending.add(line);
            notifyAll();
        }

        /** Ends the session: its stream ends too. */
        synchronized void end() {
            ended = true;
            notifyAll();
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Every request as "username peticion [ultmsg]", in the order they came. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** How long a stream stays silent before it sends a P line. */
    volatile long keepAliveMillis = 10000;
    final HttpServer server;

    public MessengerService(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                Account account = new Account(line.trim().split("\\s+"));
                accounts.put(account.address, account);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/examples/servlet/MessengerServlet", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new MessengerService(port, Path.of(args.length > 1 ? args[1] : "stubs/accounts.txt"));
        System.out.println("Messenger service stand-in on port " + port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    void handle(HttpExchange exchange) throws IOException {
        Headers in = exchange.getRequestHeaders();
        String request = String.valueOf(in.getFirst("peticion"));
        String user = in.getFirst("username");
        String line = user + " " + request + (in.containsKey("ultmsg") ? " " + in.getFirst("ultmsg") : "");
        requests.add(line);
        System.out.println(line);
        Account account = accounts.get(user);
        boolean known = account != null && account.password.equals(in.getFirst("pwd"));
        String answer = "NO", ticker = null;
        StringBuilder body = new StringBuilder();
        Session stream = null;
        synchronized (this) {
            Session session = known ? account.session : null;
            switch (request) {
                case "is": case "isen": case "isn":
                    boolean english = request.equals("isen");
                    ticker = english ? "Welcome to the messenger service" : "Bienvenido al servicio de mensajeria";
                    if (!known) {
                        body.append("ERR 0 ").append(english ? "Wrong user or password." : "Usuario o clave incorrectos.").append(" \r\n");
                        break;
                    }
                    stream = login(account, english);
                    answer = "OK";
                    if (request.equals("isn"))
                        stream = null;
                    break;
                case "getb":
                    if (session == null)
                        break;
                    synchronized (session) {
                        for (String queued : session.pending)
                            body.append(queued).append(" \r\n");
                        session.pending.clear();
                    }
                    answer = "OK";
                    break;
                case "rec2":
                    if (session == null)
                        break;
                    int last = Integer.parseInt(in.getFirst("ultmsg"));
                    synchronized (session) {
                        // the MSG lines after ultmsg are sent again, in their order; none twice
                        session.pending.removeIf(queued -> queued.startsWith("MSG "));
                        for (int id = account.messages.size(); id > last; id--)
                            session.pending.addFirst(account.messages.get(id - 1));
                    }
                    stream = session;
                    answer = "OK";
                    break;
                case "msg":
                    if (!known)
                        break;
                    Account to = contact(account, in.getFirst("usrd"));
                    if (to != null) {
                        String message = "MSG " + account.address + " " + (to.messages.size() + 1) + " " + nick(account.address) + " " + in.getFirst("msg");
                        to.messages.add(message);
                        if (to.session != null)
                            to.session.add(message);
                    }
                    answer = "OK";
                    break;
                case "addc":
                    if (!known)
                        break;
                    Account added = contact(account, in.getFirst("usr"));
                    if (added != null && !account.contacts.contains(added.address)) {
                        account.contacts.add(added.address);
                        if (session != null) {
                            session.add("CI " + added.address + " " + nick(added.address));
                            session.add("CE " + added.address + " " + added.status);
                        }
                    }
                    answer = "OK";
                    break;
                case "ren":
                    if (!known)
                        break;
                    account.nick = in.getFirst("nombre").replace("%20", " ");
                    tellWatchers(account, "NLN " + account.status + " " + account.address + " " + nick(account.address));
                    answer = "OK";
                    break;
                case "ping":
                    answer = session != null ? "OK" : "NO";
                    break;
                case "bye":
                    if (session == null)
                        break;
                    session.end();
                    account.session = null;
                    account.status = "FLN";
                    tellWatchers(account, "FLN " + account.address);
                    answer = "OK";
                    break;
                default:
                    // clave: keys are sold elsewhere; this stand-in accepts none
                    break;
            }
        }
        exchange.getResponseHeaders().set("respuesta", answer);
        if (ticker != null)
            exchange.getResponseHeaders().set("ticker", ticker);
        if (stream != null) {
            stream(exchange, stream);
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Opens a session: the contact list, their status, the e-mail count; tells the contacts. */
    Session login(Account account, boolean english) {
        if (account.session != null)
            account.session.end();
        Session session = account.session = new Session(english);
        account.status = "NLN";
        for (String contact : account.contacts)
            session.add("CI " + contact + " " + nick(contact));
        // each status goes to the top of the client's list: busy first, then on the phone, then online
        for (int rank = 0; rank < 3; rank++)
            for (String contact : account.contacts) {
                String status = accounts.containsKey(contact) ? accounts.get(contact).status : "FLN";
                if (!status.equals("FLN") && (status.equals("NLN") ? 2 : status.equals("PHN") ? 1 : 0) == rank)
                    session.add("CE " + contact + " " + status);
            }
        session.add("EM " + account.emails);
        tellWatchers(account, "NLN NLN " + account.address + " " + nick(account.address));
        return session;
    }

    /** The account of an address, or null after an ERR line to the asking session that names it. */
    Account contact(Account asking, String address) {
        Account account = accounts.get(address);
        if (account == null && asking.session != null)
            asking.session.add("ERR 2 " + (asking.session.english ? "Unknown user: " : "Usuario desconocido: ") + address);
        return account;
    }

    /** A nick as the lines carry it, its spaces written %20 so that fields stay split by spaces. */
    String nick(String address) {
        Account account = accounts.get(address);
        return account == null ? address : account.nick.replace(" ", "%20");
    }

    /** Sends a line to every account logged in here that has this one among its contacts. */
    void tellWatchers(Account account, String line) {
        for (Account other : accounts.values())
            if (other.session != null && other.contacts.contains(account.address))
                other.session.add(line);
    }

    /** Writes the session's lines as they come on a chunked body, and P while there are none. */
    void stream(HttpExchange exchange, Session session) throws IOException {
        int id;
        synchronized (session) {
            id = ++session.stream;
            session.notifyAll();
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            long keepAlive = System.currentTimeMillis() + keepAliveMillis;
            while (true) {
                String line;
                synchronized (session) {
                    long now;
                    while (session.stream == id && !session.ended && session.pending.isEmpty()
                            && (now = System.currentTimeMillis()) < keepAlive)
                        session.wait(keepAlive - now);
                    if (session.stream != id || session.ended)
                        return;
                    line = session.pending.poll();
                }
                if (line == null) {
                    line = "P";
                    keepAlive = System.currentTimeMillis() + keepAliveMillis;
                }
                try {
                    out.write((line + " \r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException lost) {
                    // the client is gone: the line waits for its reconnection
                    if (!line.equals("P"))
                        synchronized (session) {
                            session.pending.addFirst(line);
                        }
                    throw lost;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
