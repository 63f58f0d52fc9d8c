public final class ServerMessage {
    // Contenedor de mensaje
    private String text = null;

    public ServerMessage(String text) {
        this.text = text;
    }

    // Retorna el primer elemento del mensaje
    public final  String getCommand() {
        String retorno="";
        if ( text.length() <= 3) {
            retorno = text.substring(0,1);
            return retorno;
        } else if   ((text.length() >= 4) & (text.indexOf(" ") >= 0)){
            int pos = text.indexOf(" ");
            retorno = text.substring(0,pos);
            return retorno;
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
        String retorno="";

        if ((pos>0) & (pos2>0)){
          retorno = text.substring(pos+1,pos2);
          return retorno;
        } else if ((pos > 0) & (pos2 < 0)){

            retorno = text.substring(pos+1, text.length()-2);
            return retorno;
        } else {
            return "NULL";
        }
    }
    // Convierte en String el mensaje
    public final String toString() {
        return text;
    }
}
