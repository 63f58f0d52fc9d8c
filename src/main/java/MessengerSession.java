import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class MessengerSession extends Thread  {

    // Parametros de la seseion
    public String username;
    public String password;

    // Hilo que escucha al servidor
    public NotificationReader receiver;

    // Referencia al objeto principal de Messenger
    public  Messenger messenger;

    // Conector


    public HttpConnection connection = null;

    // Streams
    public DataInputStream input = null;
    public OutputStream output =null;

    //Variables auxiliares para reconectar
    public DataInputStream previousInput = null;
    public OutputStream previousOutput =null;

    //Conexion del servidor
    public static String serverUrl = "http://chat.example/examples/servlet/MessengerServlet";




    // Hilo de tiempo de espera
    public PingTimer pinger;

    // Indica que el servidor esta consultando (listando el poll)
    public boolean polling;

    // Identifica el ultimo mensaje recibido
    public int lastMessageId;

    // Indica que estamos hablando de un nokia serie 40.
    public boolean nokiaMode;

    private Language strings;

    // creacion de un nuevo objeto de MessengerSession:
    // ( referencia a Messenger, nombre de usuario, contraseña )
    public MessengerSession(Messenger messenger, String username, String password) {
        // Salva los datos en variables locales
        this.messenger = messenger;
        this.username = username;
        this.password = password;
        polling = true;
        lastMessageId = 0;
        nokiaMode = false;
        strings = Language.getInstance();
    }

    /** Procedimiento de inicio
     * Inicia la conexión.
     */
    public void run(){
          System.out.println("paso-1");
          System.out.println(serverUrl);
          try {
            System.out.println(serverUrl);
          System.out.println("paso0");
          connection = (HttpConnection) Connector.open(serverUrl,Connector.READ_WRITE,false);
          System.out.println("paso1");
          connection.setRequestMethod(HttpConnection.GET);
          System.out.println("paso2");
          connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
          connection.setRequestProperty("Content-Language", "en-US");
          connection.setRequestProperty("username", username);
          System.out.println("paso3");
          connection.setRequestProperty("pwd", password);
          System.out.println("paso4");
          connection.setRequestProperty("peticion", strings.pick("is","isen"));
          System.out.println("paso5");
          String response=connection.getHeaderField("respuesta");
          System.out.println("paso6");
          String ticker=connection.getHeaderField("ticker");
          System.out.println("paso7");
          messenger.setTicker(ticker);
          // Apertura de los streams
          input=connection.openDataInputStream();
          System.out.println(response);
          // Inicia el notificador; el temporizador existe antes, por si el primer mensaje cierra la sesion
          pinger = new PingTimer(this);
          receiver=new NotificationReader(this);
          receiver.setPriority(Thread.MIN_PRIORITY);
          receiver.start();

          pinger.start();
        }
        catch (Exception e) {
            messenger.alerta(strings.pick("Mensaje de Error", "Error Message"), strings.pick("Servicio no disponible", "Service not available."));
            e.printStackTrace();
        }

    }
    private String encodeSpaces(String str) {
      int pos=str.indexOf(" ");
      String str1;
      String str2;
      while (pos >= 0){
        str1 = str.substring(0,pos);
        str2 = str.substring(pos+1,str.length());
        str = str1+"%20"+str2;
        pos=str.indexOf(" ",pos+2);
      }
      return str;
    }

    /**
     * Permite cerrar los streams anteriores al cambiar de thread en la
     * recepcion de la conexion
     */
    public final void closePrevious(){
      if (  (previousInput != null) & (previousOutput != null)   ){
          System.out.println("Cerrando Conexiones anteriores.");
        try {

                 previousInput.close();
                 previousOutput.close();
           }
          catch (Exception e) {
            e.printStackTrace();
            }

    }
  }

    /**
     * Reconecciona cuando se ha perdido la conexion.
     */
    public final void reconnect(){
            previousInput=input;
            previousOutput=output;

      try {
          System.out.println(serverUrl);
          connection.close();
          receiver.stopRunning();
          // El notificador anterior termina antes de que input pase al nuevo stream
          receiver.join();
          connection = (HttpConnection) Connector.open(serverUrl,Connector.READ_WRITE,false);
          connection.setRequestMethod(HttpConnection.GET);
          connection.setRequestProperty("username", username);
          connection.setRequestProperty("pwd", password);
          connection.setRequestProperty("peticion", "rec2");
          connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
          connection.setRequestProperty("Content-Language", "en-US");
           // Informa del último mensaje que este cliente recibió.
          connection.setRequestProperty("ultmsg", Integer.toString(lastMessageId));
          String response=connection.getHeaderField("respuesta");


          // Apertura de los streams
          if ("OK".equals(response)){
          input=connection.openDataInputStream();

          System.out.println(response);
           // Inicia el notificador
                receiver=new NotificationReader(this);
                receiver.setPriority(Thread.MIN_PRIORITY);
                receiver.start();
                resumePolling();
          }
          else
          {
            showError(strings.pick("No se ha podido restablecer la conexion", "Impossible to connect."));
          }
       } catch (Exception e) {
        e.printStackTrace();
       }
    }

    // Reanudar la escucha del server
    public final void resumePolling() {
        polling = true;
        pinger.wake();
    }

    // Pausa la escucha del server
    public final void pausePolling() {
        polling = false;
    }


    /** Lee un mensaje proveniente del socket
     *
     */
    public ServerMessage readMessage() {
        // Buffer para almacenar el mensaje
        StringBuffer line  = new StringBuffer(1024);
        // Indica el final de un mensaje
        StringBuffer end = new StringBuffer(" \r\n");
                // Inicia los indicadores de lectura
        int  previus1 = -1;
        int  previus2 = -1;
        int leido = -1;
        try {
          Thread.yield();
          leido = input.read();
          if (leido == -1) {
            System.out.println("Conexión cerrada.");
            return new ServerMessage("OUT2 1 \r\n");
          }
          previus2 = leido;
          previus1 = leido;
          Thread.yield();
          line.append((char)leido);
            // Lee un mensaje del servidor
            while(  (((char)leido != end.charAt(2))| ((char)previus1 != end.charAt(1))  | ((char)previus2 != end.charAt(0))) ){
                Thread.yield();
                previus2 = previus1;
                previus1 = leido;
                leido = input.read();
                // Fin del stream a mitad de un mensaje: conexion cerrada
                if (leido == -1) {
                  System.out.println("Conexión cerrada.");
                  return new ServerMessage("OUT2 1 \r\n");
                }
                line.append((char)leido);
            }
        }
        catch (IOException ioException) {
            receiver.stopRunning();
            Messenger.Alerta("Excepción al recibir:",ioException.toString());
            System.out.println("Error al recibir datos: "+ioException);
            ioException.printStackTrace();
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

    /** Envia un mensaje.
     * Envia un mensaje a un contacto especificado.
     */
    public final void sendMessage(String destination, String message)
    {
      MessageSender sendMsg = new MessageSender(this.username,this.password,destination,message,this);
      sendMsg.start();
    }

    /** Agrega un contacto.
     * Permite agregar un contacto dado su identificador de usuario.
     */
    public final void addContactRequest( String usrname ){
        HttpConnection conn = null;
        System.out.println("Addc "+usrname);
        try {
          conn = (HttpConnection) Connector.open(serverUrl,Connector.READ_WRITE,false);
          conn.setRequestMethod(HttpConnection.GET);
          conn.setRequestProperty("username", username);
          conn.setRequestProperty("pwd", password);
          conn.setRequestProperty("peticion", "addc");
          conn.setRequestProperty("usr", usrname);
          conn.getHeaderField("respuesta");
          conn.close();
       } catch (Exception e) {
        try { conn.close(); } catch (Exception ce) {}
        e.printStackTrace();
      }
    }

    /** Cambia el nick.
     * Cambia el nick del usuario expuesto ante sus contactos
     */
    public final void rename( String name){
      HttpConnection conn = null;
      name=encodeSpaces(name);
      System.out.println("ren "+name);
      try {
        conn = (HttpConnection) Connector.open(serverUrl,Connector.READ_WRITE,false);
        conn.setRequestMethod(HttpConnection.GET);
        conn.setRequestProperty("username", username);
        conn.setRequestProperty("pwd", password);
        conn.setRequestProperty("peticion", "ren");
        conn.setRequestProperty("nombre", name);
        conn.getHeaderField("respuesta");
        conn.close();
       } catch (Exception e) {
        try { conn.close(); } catch (Exception ce) {}
        e.printStackTrace();
       }
    }

    /** Envia un ping
     * Envia un ping para mantener la conexión con el sevidor
     */
    public final void sendPing()  {
      HttpConnection conn = null;
      System.out.println("Ping");
      try {
          conn = (HttpConnection) Connector.open(serverUrl,Connector.READ_WRITE,false);
          conn.setRequestMethod(HttpConnection.GET);
          conn.setRequestProperty("username",username);
          conn.setRequestProperty("pwd",password);
          conn.setRequestProperty("peticion", "ping");
          conn.getHeaderField("respuesta");
          conn.close();
       } catch (Exception e) {
        try { conn.close(); } catch (Exception ce) {}
        e.printStackTrace();
       }

    }

    /** Cierra la sesión
     * Cierra la sesión con el servidor
     */
    public final void logout() {
        pausePolling();
        HttpConnection conn = null;
       try {
          pinger.halt();
          conn = (HttpConnection) Connector.open(serverUrl,Connector.READ_WRITE,false);
          conn.setRequestMethod(HttpConnection.GET);
          conn.setRequestProperty("username", username);
          conn.setRequestProperty("pwd", password);
          conn.setRequestProperty("peticion", "bye");
          conn.getHeaderField("respuesta");
          conn.close();
          receiver.stopRunning();

       } catch (Exception e) {
        try { conn.close(); } catch (Exception ce) {}
        e.printStackTrace();
      }
    }

    /**
     * Recibe una notificación cuando un contacto es agregado
     */
    public final void onContactAdded( String address, String name) {
      System.out.println("Contacto: "+address+" "+name);
        messenger.addContact(address);
    }

    //Este método recibe la notificación del cambio de estado de un contacto
    public final void updateStatus( String address, String status) {
        if(status.compareTo("FLN")==0)
            messenger.offline(address);
        else if(status.compareTo("PHN")==0)
            messenger.altelefono(address);
        else if(status.compareTo("NLN")==0)
            messenger.online(address);
        else
            messenger.ocupado(address);
    }

    // Receives a text message
    public final void receiveMessage( String sender, String message, int messageId) {
        lastMessageId = messageId;
        messenger.mensajeRecibido(sender,message);
    }

    // Shows the e-mail count.
    public final void showEmailCount( String count) {
        messenger.alerta("Emails", "Tiene "+count+" emails.");
    }

    // Shows an error message.
    public final void showError( String error) {
      messenger.alerta(strings.pick("Mensaje de Error","Error message"),error);
    }

    // Validates a key
    public final void validateKey(String key) {
      System.out.println("Clave: ***");
      HttpConnection conn = null;
      String response = "NO";
      try {

          conn = (HttpConnection) Connector.open(serverUrl,Connector.READ_WRITE,false);
          conn.setRequestMethod(HttpConnection.GET);
          conn.setRequestProperty("username", username);
          conn.setRequestProperty("pwd", password);
          conn.setRequestProperty("peticion", "clave");
          conn.setRequestProperty("clave", key);
          response=conn.getHeaderField("respuesta");
          conn.close();
       } catch (Exception e) {
        try { conn.close(); } catch (Exception ce) {}
        e.printStackTrace();
        response = "NO";
      }
      if ("OK".equals(response))
          messenger.alerta(strings.pick("Claves","Key"),strings.pick("Clave validada...","Key accepted..."));
      else
        messenger.alerta(strings.pick("Claves","Keys"),strings.pick("Clave incorrecta...","Key not valid..."));
    }
}
