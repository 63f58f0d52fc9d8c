public final class ServerMessage {
    // Contenedor de mensaje
    private String text = null;

    public ServerMessage(String text) {
        this.text = text;
    }

    // Retorna el primer elemento del mensaje
    public final  String getCommand() {
        if ( text.length() <= 3) {
            return text.substring(0,1);
        } else if   ((text.length() >= 4) & (text.indexOf(" ") >= 0)){
            int pos = text.indexOf(" ");
            return text.substring(0,pos);
        } else {
            return null;
        }
    }

    // Entrega las partes desde una posicion.
    public final String getRest(int idx) {
        int pos = indexOfField(text, idx + 1);
        return text.substring(pos + 1).trim();
    }

    // obtiene la ubicacion de un identificador en un String
    private  int indexOfField(String text, int idx) {
        int pos=0;
        int i=0;
        while ((i<idx) & (pos>=0)){
            pos=text.indexOf(" ",pos+1);
            i++;
        }
        return pos;
    }

    // Obtiene el elemento del mensaje indicado.
    public final String getField(int idx) {
        int pos=indexOfField(text, idx+1);
        int pos2=indexOfField(text, idx+2);

        if ((pos>0) & (pos2>0)){
          return text.substring(pos+1,pos2);
        } else if ((pos > 0) & (pos2 < 0)){

            return text.substring(pos+1, text.length()-2);
        } else {
            return "NULL";
        }
    }
    // Convierte en String el mensaje
    public final String toString() {
        return text;
    }
}
