/*
 * Runs on its own thread to deliver one chat message. run opens an HTTP GET connection to the
 * session's server URL and sets the user, password, request kind, text and recipient as request
 * headers. It then reads the "respuesta" header to make the request go out. Any failure closes the
 * connection and reports the recipient's name through the session's error display.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * MessageSender
 * Envía un mensaje al servidor mediante una petición HTTP GET y cierra la conexión.
 */
public final class MessageSender extends Thread {
    private String username;
    private String message;
    private String password;
    private String destination;
    private MessengerSession session;
    
    public MessageSender(String user, String passw, String destination,String message,MessengerSession s) {
        username = user;
        this.message = message;
        password = passw;
        this.destination = destination;
        session = s;
    }
    
    public final void run() {
        HttpConnection c = null;
        System.out.println("Mensaje " + message);
        
        try {
            c = (HttpConnection) Connector.open (MessengerSession.serverUrl);
            c.setRequestMethod(HttpConnection.GET);
            c.setRequestProperty("username",username);
            c.setRequestProperty("pwd",password);
            c.setRequestProperty("peticion","msg");
            c.setRequestProperty("msg",message);
            c.setRequestProperty("usrd", destination);
            // Reading a header moves the connection out of setup and sends the request; the
            // returned value is discarded.
            c.getHeaderField("respuesta");
            
            c.close();
            
        } catch (Exception e) {
            // c is still null if Connector.open failed, so the inner catch absorbs that as well as
            // any close error.
            try { c.close(); } catch (Exception ce) {}
            session.showError("El mensaje para: " + destination + " no ha sido enviado, vuelva a intentarlo.");
            e.printStackTrace();
        }
    }
    
}
