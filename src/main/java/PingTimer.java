public final class PingTimer extends Thread {

  // Referencia a la sesión de Messenger.
  private MessengerSession session;


  // Contador de ciclos del temporizador
  private int pingCount;

  private boolean stopped;

  public PingTimer(MessengerSession session) {
    this.session = session;
    pingCount = 0;
    stopped = false;
  }

  // Esta funcion es llamada por MessengerSession para matar este thread
  public final void halt() {
    stopped = true;
  }

  // Reanuda el periodo del temporizador (Salga de la sección critica y espere)
  public final synchronized void wake() {
    try {
      this.notify();
    }
    catch (Exception e) {}
  }

  // Detiene por un tiempo t el periodo del Thread respectivo
  public final synchronized void pause() {
    try {
      this.wait(60000);
    }
    catch (Exception e) {}
  }

  // Mantiene la sesión: envía pings y reconecta, o en Nokia Serie 40 consulta al servidor cada 10 segundos
  public final void run() {
    if (session.nokiaMode == false){
      System.out.println("MIDP1.0");
      while (stopped == false) {
        while (session.polling == true) {

          System.out.println("Entrada en bucle ping.");
          System.gc();
          session.pausePolling();
          try {
            pause();
          }
          catch (Exception e) {}
          // Enviar ping cada 8 ciclos
          if ( pingCount >= 8) {
            session.sendPing();
            pingCount = 0;
          }
          else
            pingCount++;

        }
        if (stopped == false) {
          session.resumePolling();
          session.reconnect();
        }
      }
    }
    else
    {
      System.out.println("Nokia Serie 40");
      boolean prim = true;
      try {
        Thread.sleep(10000);
      } catch (Exception e){}
      while (stopped == false){
        System.gc();
        ((Series40Session) session).refresh(prim);
        prim = false;
        try {
          Thread.sleep(10000);
        } catch (Exception e){}
      }
      
    }

  }

}
