public final class NotificationReader extends Thread {

  private MessengerSession session;
  private boolean running;

  public NotificationReader(MessengerSession session)
  {
    // Salva la seseion actual de messenger
    this.session = session;
    running = true;
    // Notifica al sistema que el thread puede ser ejecutado
    wakeUp();
  }

  public final void stopRunning() {
    running = false;
  }

  public final synchronized void wakeUp() {
    try {
      notify();
    }
    catch (Exception e) {
      System.out.println(e);
    }
  }


  /**
  * Bucle principal de recepcion de mensajes para la notificacion
  */
  public final void run()
  {
    ServerMessage message = null;
    while(running){

      message = session.readMessage();
      System.out.println(message);
      if (session.nokiaMode && message == null) {
        System.out.println("Notificador terminado...");
        stopRunning();
        wakeUp();
        continue;
      }
        /*
        * Recibir un nulo significa una cerrada repentina del socket
        * - Este problema puede resolverse restableciendo el socket
        *   - Una opcion puede esperar hasta que el socket este abierto de nuevo
        */
        if (message == null)
          continue;
        System.out.println("<<< "+message);
        String command = message.getCommand();
        // Imposible continuar
        if ( command == null)
          continue;
        // Contacto añadido
        if ( command.compareTo("CI") == 0){
          System.out.println("Dentro de CI");
          session.onContactAdded(message.getField(0), message.getField(1));
        }
        // Contacto actualizado
        if ( command.compareTo("CE") == 0){
          System.out.println("Cambio de estado");
          session.updateStatus(message.getField(0),message.getField(1));
        }

        // Update status - Nuevo Cambio de Estados
        if ( command.compareTo("NLN") == 0)
          session.updateStatus(message.getField(1),"NLN");
        if ( command.compareTo("FLN") == 0)
          session.updateStatus(message.getField(0),"FLN");

        // Mensaje recibido
        if ( command.compareTo("MSG") == 0) {
          System.out.println("MSG numero: "+message.getField(1));
          session.receiveMessage(message.getField(0), message.getRest(3), Integer.parseInt(message.getField(1)));
        }
        // Recibe ping
        if ( command.compareTo("P") == 0) {
          System.out.println("PING recibido");
          session.resumePolling();
        }
        // Desplegar error
        if ( command.compareTo("ERR") == 0) {
          String code = message.getField(0);

          // Sin autorizacion, cerrar
          if ( code.compareTo("0") == 0) {
            session.showError("Error al introducir el nombre de usuario y/o contraseña.");
            session.logout();
          }
          // Error de conexion, salir
          else if ( code.compareTo("1") == 0) {
            session.showError("Error de conexión, por favor, vuelva a intentarlo.");
            session.logout();
          }
          // Otro error, imprimir
          else {
            session.showError(message.getRest(1));

          }
        }
        // Contador de emails
        if ( command.compareTo("EM") == 0) {
          session.showEmailCount(message.getField(0));
        }

        if ( command.compareTo("OUT2") == 0){
          System.out.println("Conexion cerrada");
          try {
            synchronized (this) { wait(5000); }
          }
          catch (Exception e) {}
        }
    }
    // Cierra los streams y conexion previa del sockect
    System.out.println("Notificador Terminado.");
    session.closePrevious();
  }

}
