/*
 * A session variant that polls the server in short requests instead of holding one stream open.
 * Setting nokiaMode sends PingTimer into its branch that calls refresh every 10 seconds. run logs
 * in, sets the ticker and starts that timer even if login fails. Each refresh opens a "getb"
 * request and starts a fresh NotificationReader on its stream, which reads newline-ended lines
 * until readMessage returns null.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Series40Session extends MessengerSession {
    
    public Series40Session(Messenger messenger, String username, String password) {
        
        super(messenger, username, password);
        // In nokiaMode, NotificationReader stops itself at the first null message, so each reader
        // lasts for one refreshed stream.
        nokiaMode = true;
        
    }
    
    /** Abre la sesión; el notificador se crea sin iniciarse y el temporizador
     * se encarga de consultar al servidor.
     */
    public final void run(){
        System.out.println("paso-1");
        System.out.println(serverUrl);
      try {

          System.out.println(serverUrl);
          System.out.println("paso0");
          connection = (HttpConnection) Connector.open(serverUrl,Connector.READ_WRITE,false);
          System.out.println("paso1");
          connection.setRequestMethod(HttpConnection.GET);
          
          System.out.println("paso2");
          // Sends the device's platform property as the User-Agent, where the parent class sends a
          // fixed profile string.
          connection.setRequestProperty("User-Agent", System.getProperty("microedition.platform"));
          connection.setRequestProperty("Content-Language", "en-US");
          connection.setRequestProperty("username", username);
          System.out.println("paso3");
          connection.setRequestProperty("pwd", password);
          System.out.println("paso4");
          connection.setRequestProperty("peticion", "isn");
          System.out.println("paso5");
          System.out.println("paso6");
          // Login reads only the ticker header; no "respuesta" header is checked here.
          String ticker=connection.getHeaderField("ticker");
          System.out.println("paso7");
          messenger.setTicker(ticker);
          // Apertura de los streams
          input=connection.openDataInputStream();
          
          // Crea el notificador
          receiver=new NotificationReader(this);
          // This reader is created but never started; only the readers made by refresh consume
          // input.
          receiver.setPriority(Thread.MIN_PRIORITY);
            pinger = new PingTimer(this);
            pinger.start();
        }
        catch (Exception e) {
            // Starting the timer here as well means refresh polling still begins after a failed
            // login.
            pinger = new PingTimer(this);
            pinger.start();
            e.printStackTrace();
        }
        
    }
    
    public final void refresh(boolean inicio){
      polling = true;
      try {
          System.out.println(serverUrl);
          // Each call replaces connection, input and receiver with new ones for this request.
          connection = (HttpConnection) Connector.open(serverUrl,Connector.READ_WRITE,false);
          
          connection.setRequestMethod(HttpConnection.GET);
          connection.setRequestProperty("username", username);
          connection.setRequestProperty("pwd", password);
          connection.setRequestProperty("peticion", "getb");
          String response=connection.getHeaderField("respuesta");
          connection.getHeaderField("content-length");
          // Apertura de los streams
          input=connection.openDataInputStream();
           
           // Inicia el notificador
          receiver=new NotificationReader(this);
          receiver.setPriority(Thread.MIN_PRIORITY);
          // The new reader runs until its stream ends, then stops itself.
          receiver.start();
          // On "NO" the error is shown, but the reader has already been started.
          if ("NO".equals(response)){
              showError("Se ha cerrado la sesión, vuelva a iniciarla.");
           }
       } catch (Exception e) {
            e.printStackTrace();
            messenger.setTicker("Bienvenido a ChatDirecto. Visita www.chatdirecto.example");
       }
            
   }

    /**
     * Recibe un mensaje enviado por el servidor y lo convierte en un objeto ServerMessage.
     */
    public final ServerMessage readMessage() {

        // Buffer para almacenar el mensaje
        StringBuffer line  = new StringBuffer(1024);
        // Indica el final de un mensaje
        StringBuffer end = new StringBuffer("\n");
        int leido = -1;
        try {
            Thread.yield();
            leido = input.read();
            Thread.yield();
            // Each byte is appended, including the terminating newline, so "CE x NLN\n" is
            // returned whole.
            line.append((char)leido);
            // Lee un mensaje del servidor
            while ((leido != -1) && ((char)leido != end.charAt(0)) ){
                Thread.yield();
                leido = input.read();
                line.append((char)leido);
            }
           } catch (IOException ioException) {
            // Stops the reader and forces leido to -1, so null is returned.
            receiver.stopRunning();
            Messenger.Alerta("Excepción al recibir:",ioException.toString());
            System.out.println("Error al recibir datos: "+ioException);
            ioException.printStackTrace();
            leido = -1;
        }
        // End of stream gives null, even after partial data. A line with a newline at index 1 or
        // 2, such as "ab\n", is also discarded as null.
        if ( leido == -1){
            return null;
        }
        // Retorna un mensaje tomado del socket.
        if ((line.toString().startsWith("\n", 2)) |
        (line.toString().startsWith("\n", 1)) ){
            // No es mensaje valido
            return null;
        }
        // Es generado a partir de un String
        return new ServerMessage(line.toString());
    }
}
