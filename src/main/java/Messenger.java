/*
 * Drives the whole client UI as a MIDlet. On first start it reads the saved language from the
 * "mmidioma" record store, or asks for one, then builds every screen and shows a welcome alert
 * before the login form. Login stores user, password and terminal choice in "jmsmessenger" and
 * starts either a Series40Session or a MessengerSession; its public methods here update the
 * contact list, messages, alerts and ticker. commandAction is the single listener and tells
 * screens apart by the Displayable, since cmdExit and cmdSend are shared. A static instance lets
 * code with no reference raise alerts.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet of the messenger client.
 */
public class Messenger extends MIDlet implements CommandListener {
    private Command cmdExit;
    private Command cmdSend;
    private Command cmdAddContact;
    private Command cmdChangeNick;
    private Command cmdInsertKey;
    private Command cmdCable;
    private Command cmdYes;
    private Command cmdNo;
    private Command cmdOk;
    private Command cmdLanguageExit;
    private TextBox messageBox;
    private Display display;
    private MessengerSession session;
    private Form loginForm;
    private Form connectionErrorForm;
    private Form languageForm;
    private Form connectingForm;
    private Form addUserForm;
    private Form changeNickForm;
    private Form insertKeyForm;
    private Form addressForm;
    private TextField userField, passwordField, newUserField, nickField, keyField, viaTypeField, streetField, numberField;
    private ChoiceGroup terminalChoice;
    private ChoiceGroup languageChoice;
    private Ticker ticker;
    private List contactList;
    /**
     * Contact the open message box is addressed to; set by enviarMensaje and read when cmdSend is
     * pressed on messageBox.
     */
    private String recipient;
    /**
     * Shared handle reused for both "mmidioma" and "jmsmessenger"; each use opens and closes it
     * within one method.
     */
    private RecordStore recordStore;
    /**
     * True only when records 1 to 3 of "jmsmessenger" were read at startup; login then overwrites
     * them with setRecord instead of adding new ones.
     */
    private boolean cuentaAlmacenada;
    /**
     * Set by the constructor so the static Alerta can reach the running MIDlet.
     */
    private static Messenger instance;
    /**
     * Set by pauseApp so the next startApp resumes instead of rebuilding everything.
     */
    private boolean paused = false;
    private Language language;
    
    public Messenger() {
        display = Display.getDisplay(this);
        cuentaAlmacenada = false;
        instance = this;
        language = Language.getInstance();
    }
    /**
     * Reads the language index saved as the first byte of record 1 in "mmidioma". On a first run
     * the record is missing, getRecord throws and the catch shows the language form instead;
     * choosing there saves the byte and builds the screens, so both paths end in buildScreens.
     */
    private void loadLanguage() {
        byte [] registro;
        try {
            recordStore = RecordStore.openRecordStore("mmidioma",true);
            registro = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            language.language = registro[0];
            this.buildScreens();
        } catch (Exception e) {
            // If openRecordStore itself failed, recordStore is null on a first run and the inner
            // catch swallows the resulting exception.
            try { recordStore.closeRecordStore(); } catch (Exception ce) {}
            System.out.println(e);
            this.showLanguageForm();
        }       
    }
    
    /**
     * Uses fixed Spanish and English text because no language is known yet; the selected option
     * index 0 or 1 becomes the language value and the stored byte.
     */
    private void showLanguageForm() {
        languageForm = new Form("");  
        languageChoice = new ChoiceGroup("Language:",Choice.EXCLUSIVE);
        languageChoice.append("Espa\u00f1ol",null);
        languageChoice.append("English",null);
        languageForm.append(languageChoice);
        cmdOk = new Command("OK", Command.OK, 1);
        cmdLanguageExit = new Command ("Exit", Command.EXIT, 1);
        languageForm.addCommand(cmdOk);
        languageForm.addCommand(cmdLanguageExit);
        languageForm.setCommandListener(this);
        display.setCurrent(languageForm);   
    }
    /**
     * Logs out the session, if login created one, before telling the platform the MIDlet is
     * finished; used by the language form's exit command.
     */
    public void cerrarAplicacion() {
        if (session!= null)
            session.logout();
        destroyApp(false);
        notifyDestroyed();
    }
    /**
     * Creates every screen and command in the chosen language and fills the login form from the
     * saved account. loginForm must exist before alertaInicio runs, since the welcome alert falls
     * through to it. The other forms get their command listener only when they are shown.
     */
    private void buildScreens() {
        ticker = new Ticker("www.northwind-apps.example");
        contactList = new List(language.pick("Contactos","Contacts"),List.IMPLICIT);        
        loginForm = new Form(language.pick("Inicio de Sesi\u00f3n","Login"));
        
        byte registro [];
        String nombreU;
        String passw;
        byte terminal [] = new byte[2];
        // El usuario de msn se guarda en el primer registro, la contraseña en el segundo y el terminal en el tercero
        try {
            recordStore = RecordStore.openRecordStore("jmsmessenger",true);
            registro = recordStore.getRecord(1);
            nombreU = new String(registro);
            registro = recordStore.getRecord(2);
            // Un registro vacio (contraseña sin escribir) se lee como null
            passw = (registro == null) ? "" : new String(registro);
            // Only terminal[0] is used, as the index into the terminal choice: 0 for the generic
            // option, 1 for Nokia.
            terminal = recordStore.getRecord(3);
            recordStore.closeRecordStore();
            cuentaAlmacenada = true;
        } catch (Exception ex) {
            try { recordStore.closeRecordStore(); } catch (Exception ce) {}
            System.out.println("Error al leer del recordset");            
            // Any failure reading records 1 to 3 leaves the login form prefilled with just the
            // mail domain, an empty password and the generic terminal, and marks no account as
            // stored.
            nombreU = "@hotmail.com";
            passw = "";
            terminal[0] = 0;
            cuentaAlmacenada = false;
        }
        
        userField = new TextField(language.pick("Usuario: ","User: "), nombreU, 50, TextField.EMAILADDR);
        newUserField = new TextField(language.pick("Usuario: ","User: ") , "@hotmail.com",50,TextField.EMAILADDR);        
        passwordField = new TextField(language.pick("Clave: ","Password: "), passw, 15, TextField.PASSWORD);
        nickField = new TextField(language.pick("Nuevo nombre: ","New Nick: ") , "",100,TextField.ANY);
        keyField = new TextField(language.pick("Clave: ","Key: ") , "",20,TextField.ANY);        
        terminalChoice = new ChoiceGroup("Terminal:",Choice.EXCLUSIVE);
        terminalChoice.append(language.pick("Generico","Generic"),null);
        terminalChoice.append("Nokia",null);
        terminalChoice.setSelectedIndex(terminal[0],true);
        loginForm.append(userField);
        loginForm.append(passwordField);
        loginForm.append(terminalChoice);
        loginForm.append(language.pick("El nombre de usuario y contrase\u00f1a ser\u00e1n almacenados en el m\u00f3vil para futuros inicios de sesi\u00f3n.","Username and password will be stored in device for futures logins"));
        loginForm.setTicker(ticker);
        
        cmdExit = new Command (language.pick("Salir","Exit"), Command.EXIT, 1);
        cmdSend = new Command (language.pick("Enviar","Send"), Command.OK, 1);
        cmdAddContact = new Command(language.pick("A\u00f1adir contacto","Add Contacto"), Command.HELP,1);
        cmdChangeNick = new Command (language.pick("Cambiar nombre","Change nickname"), Command.SCREEN,1);
        cmdInsertKey = new Command (language.pick("Introducir clave","Insert key"), Command.SCREEN,2);
        cmdCable = new Command("Cable",Command.SCREEN,3);
        cmdYes = new Command(language.pick("Si","Yes"),Command.SCREEN,1);
        cmdNo = new Command(language.pick("No","No"),Command.SCREEN,2);        
        loginForm.addCommand(cmdSend);
        loginForm.addCommand(cmdExit);
        loginForm.setCommandListener(this);        
        connectingForm = new Form(language.pick("Estableciendo conexi\u00f3n","Connecting"));
        // Shown at once; when the alert ends the display moves on to loginForm.
        alertaInicio(language.pick("Inicio", "Welcome"),"MOVILMessenger v2.6" +
                language.pick(". Software desarrollado por Northwind Apps www.northwind-apps.example",
                "Software developed by Northwind Apps www.northwind-apps.example"));
                
        // Its yes and no commands drive reconnect or exit in commandAction; the listener is
        // attached by mostrarRestablecer or the Cable command.
        connectionErrorForm = new Form(language.pick("Error de conexi\u00f3n","Connection error"));
        connectionErrorForm.append(language.pick("Se ha perdido la conexion. \u00bfDesea restablecerla?","Connection lost. Do you want to retry?"));
        connectionErrorForm.addCommand(cmdYes);
        connectionErrorForm.addCommand(cmdNo);
                
        addUserForm = new Form(language.pick("A\u00f1adir cuenta","Add user"));
        addUserForm.append(newUserField);
        
        addUserForm.addCommand(cmdExit);
        addUserForm.addCommand(cmdSend);
        
        contactList.setTicker(ticker);
        contactList.addCommand(cmdSend);
        contactList.addCommand(cmdExit);        
        contactList.addCommand(cmdAddContact);
        contactList.addCommand(cmdChangeNick);
        contactList.addCommand(cmdInsertKey);
        contactList.addCommand(cmdCable);
        
        changeNickForm = new Form(language.pick("Cambiar nombre","Change nick"));
        changeNickForm.append(nickField);
        
        changeNickForm.addCommand(cmdExit);
        changeNickForm.addCommand(cmdSend);
        
        insertKeyForm = new Form(language.pick("Introducir clave","Insert key"));
        insertKeyForm.append(keyField);
        insertKeyForm.append(language.pick("Para conseguir una clave:","How to get a key:"));
        insertKeyForm.append (language.pick("Spain: Enviar MOVIL RECARGA a 5858 por SMS. Coste: 1.2e + iva","Spain: Send MOVIL RECARGA to 5858. Cost: 1.2e + iva"));
        insertKeyForm.append(language.pick("Spain: Llamar al 905 44 5555. Coste 0.75e(fijo, 1.06e (m\u00f3vil) + iva","Spain: Call to 905 44 5555. Cost 0.75e(wired), 1.06e (mobile) + iva"));
        insertKeyForm.append(language.pick("United Kingdom: Env\u00eda \"MOVIL RELOAD\" a 84200 via SMS. Coste: 1,00pound + sms ","United Kingdom: Send \"MOVIL RELOAD\" to 84200 via SMS. Cost: 1,00pound + sms "));
        insertKeyForm.append(language.pick("Chile: Enviar EN SEPOMO a 7887 por SMS. Coste: CHI 612 inc iva","Chile: Send EN SEPOMO to 7887. Cost: CHI 612 inc iva"));
        insertKeyForm.append(language.pick("Venezuela: Enviar EN SEPOMO a 7766 por SMS. Coste: $BOL 2900","Venezuela: Send EN SEPOMO to 7766. Cost: $BOL 2900"));
        insertKeyForm.append(language.pick("Portugal: Enviar EN SEPOMO a 4224 por SMS. Coste: 1,68e + iva","Portugal: Send EN SEPOMO to 4224. Cost: 1,68e + iva"));
        insertKeyForm.append(language.pick("Resto del mundo: Debe acceder a la seccion Comprar clave en www.sepomo.com","You can access to get a code section in www.sepomo.com"));
        insertKeyForm.append(language.pick("Realizar compra a traves de: www.softonic.es","Also, you can buy by: www.softonic.es"));
        insertKeyForm.addCommand(cmdExit);
        insertKeyForm.addCommand(cmdSend);
        
        addressForm = new Form("Introducir datos");
        
        viaTypeField=new TextField("Tipo de via: ", "",10,TextField.ANY );
        streetField = new TextField("Calle: ","",50,TextField.ANY );
        numberField = new TextField("Numero: ","",50,TextField.NUMERIC );
        
        addressForm.append(viaTypeField);
        addressForm.append(streetField);
        addressForm.append(numberField);        
        addressForm.addCommand(cmdExit);
        addressForm.addCommand(cmdSend);
        
    }
    /**
     * Appends a contact at the end with the offline icon; if the icon fails to load, an alert is
     * raised instead and the contact is not added.
     */
    public void addContact(String name) {
        try {            
            contactList.append(name,Image.createImage("/icons/iconooffline.png"));
        } catch (Exception e) {
            Alerta("Excepci\u00f3n:", e.toString());
            System.out.println("error en imagen. " + e);
            e.printStackTrace();
        }
    }
        // Elimina un contacto del contactList en caso de encontrarlo
        private int removeContact(String username) {
            System.out.println("Borrar contact");
            int s = contactList.size();
            System.out.println("tamano=" + Integer.toString(s));
            int a = 0;
            // Linear search for an exact, case-sensitive match; only the first match is deleted.
            // Returns 0 when deleted and -1 when not found, which online, altelefono and ocupado
            // use to decide whether room must be made.
            while ((a < s) && (contactList.getString(a).compareTo(username) != 0))
                a++;
            System.out.println("a=" + Integer.toString(a));
            if (a < s) {
                contactList.delete(a);
                return 0;
            }
            System.out.println("Contacto no encontrado para borrar.");
            return -1;
        }
        
        public void enviarMensaje(String username) {
            // The box accepts up to 300 characters and gets a new title per recipient; it replaces
            // the current screen until Send or Exit.
            messageBox = new TextBox(language.pick("Mensaje para: ","Message to: ")+ username,"",300,TextField.ANY);
            messageBox.addCommand(cmdSend);
            messageBox.addCommand(cmdExit);
            messageBox.setCommandListener(this);
            display.setCurrent(messageBox);
            recipient = username;
        }
        
        /**
         * Puts the reconnect question on screen; cmdYes then reconnects the session and cmdNo
         * quits.
         */
        public void mostrarRestablecer() {
            connectionErrorForm.setCommandListener(this);
            display.setCurrent(connectionErrorForm);
        }
        
        /**
         * Moves the contact to the top with the online icon. New names keep the list at 20: with
         * 20 contacts and an unknown name, removeContact returns -1, index 19 is dropped and the
         * name inserted at 0, leaving 20; a known name is removed first, so the size is unchanged.
         */
        public void online(String username) {
            int i = removeContact(username);
            
            try {
                // The non-short-circuit & evaluates both sides, which changes nothing here since
                // neither has side effects.
                if ((i < 0) & (contactList.size() >= 20))
                    contactList.delete(contactList.size() -1);
                
                contactList.insert(0,username, Image.createImage("/icons/iconoonline.png"));
                
            } catch (Exception e) {
                Alerta("Excepci\u00f3n:", e.toString());
                System.out.println("error en imagen. " + e);
                e.printStackTrace();
            }
        }
        /**
         * Same top-of-list move and 20-entry cap as online, with the phone icon.
         */
        public void altelefono(String username) {
            int i = removeContact(username);
            
            try {
                if ((i < 0) & (contactList.size() >= 20))
                    contactList.delete(contactList.size() -1);
                
                contactList.insert(0,username, Image.createImage("/icons/iconotel.png"));
                
            } catch (Exception e) {
                Alerta("Excepci\u00f3n:", e.toString());
                System.out.println("error en imagen. " + e);
                e.printStackTrace();
            }
        }
        /**
         * Same top-of-list move and 20-entry cap as online, with the busy icon.
         */
        public void ocupado(String username) {
            int i = removeContact(username);
            
            try {
                if ((i < 0) & (contactList.size() >= 20))
                    contactList.delete(contactList.size() -1);
                
                contactList.insert(0,username, Image.createImage("/icons/icononodisp.png"));
                
            } catch (Exception e) {
                Alerta("Excepci\u00f3n:", e.toString());
                System.out.println("error en imagen. " + e);
                e.printStackTrace();
            }
        }                    
        /**
         * Offline contacts go to the bottom after any existing entry is removed; no cap is applied
         * here, so this path can grow the list past 20.
         */
        public void offline(String username) {
            removeContact(username);
            try {
                contactList.insert(contactList.size(),username,Image.createImage("/icons/iconooffline.png"));
            } catch (Exception e) {
                Alerta("Excepci\u00f3n:", e.toString());
                System.out.println("error en imagen. " + e);
                e.printStackTrace();
            }
        }
        /**
         * Collects incoming messages in one alert: if an Alert is already on screen, matched by
         * exact class name, the text is appended to it; otherwise a new alert that stays until
         * dismissed is shown. A subclass of Alert would not match and gets a fresh alert. The
         * sound plays in both cases.
         */
        public void mensajeRecibido(String username, String message) {
            Displayable screen = display.getCurrent();
            String nombreClase = screen.getClass().getName();
            System.out.println("clase: " + nombreClase);
            
            if (nombreClase.compareTo("javax.microedition.lcdui.Alert") == 0) {
                Alert newAlert =(Alert) screen;
                newAlert.setString(newAlert.getString() + " " + username + language.pick("dice:","says:") + message + "    ");
            } else {
                Alert newAlert = new Alert(language.pick("Mensajes:","Messages:"), username + " dice: " + message, null, AlertType.INFO);
                newAlert.setTimeout(Alert.FOREVER);
                display.setCurrent(newAlert);
            }
            AlertType.INFO.playSound(display);
        }
        /**
         * Error alert that stays until dismissed; afterwards the display returns to whatever
         * screen was current before it.
         */
        public void alerta(String titulo, String mensaje) {
            Alert newAlert = new Alert(titulo, mensaje, null, AlertType.ERROR);
            newAlert.setTimeout(Alert.FOREVER);
            display.setCurrent(newAlert);
            AlertType.INFO.playSound(display);
        }
        /**
         * Static entry for code holding no Messenger reference; works only after the constructor
         * has set instance.
         */
        public static void Alerta(String titulo,String mensaje) {
            instance.alerta(titulo,mensaje);
        }
        /**
         * ticker is shared by loginForm and contactList, so the text changes on both.
         */
        public void setTicker(String message) {
            ticker.setString(message);
        }
        
        public void alertaInicio(String titulo, String mensaje) {
            Alert newAlert = new Alert(titulo, mensaje, null, AlertType.INFO);
            // The two-argument setCurrent shows loginForm once the alert ends, using the alert's
            // default timeout.
            display.setCurrent(newAlert, loginForm);
            AlertType.INFO.playSound(display);
        }
        
        /**
         * Adds a line of progress text to connectingForm; each call adds another item and nothing
         * here removes them.
         */
        public void insertarCon(String mensaje) {
            StringItem connecting = new StringItem("", mensaje);
            connectingForm.append(connecting);
        }
        
        public void mostrarContactos() {
            display.setCurrent(contactList);
            contactList.setCommandListener(this);
        }
        
        /**
        * Starts the MIDlet, or after a pause shows the contact list again once logged in
        */
        public final void startApp() {
            // MIDP calls startApp both at launch and on resume; the paused flag separates the two
            // so screens are built only once.
            if (paused) {
                display = Display.getDisplay(this);
                // Contacts are shown again only if login started a session; otherwise the current
                // screen stays.
                if (session != null) {
                    display.setCurrent(contactList);
                    contactList.setCommandListener(this);
                }
                paused = false;
            } else {
                loadLanguage();
            }
        }
        /**
        * Pause the application
        */
        public final void pauseApp() {
            paused = true;
        }
        /**
        * Close the application.
        * @param unconditional boolean
        */
        public final void destroyApp(boolean unconditional) {
            // Logging out here covers exits through cmdExit and cmdNo as well as destruction
            // started by the platform.
            if (session != null)
                session.logout();
        }
        
        /**
        * Handles the commands of all screens
        * @param c Command
        * @param d Displayable
        */
        public void commandAction(Command c, Displayable d) {
            // Se pulsa el botón salir o la tecla fin
            if (c == cmdExit) {
                // El usuario ha decidido cancelar el envío de un mensaje o salir de un formulario
                if ((d == messageBox) | (d == addUserForm) | (d == changeNickForm) | (d == insertKeyForm) | (d == addressForm)) {
                    // Every sub-screen reached from the contact list returns to it on exit, and
                    // the list's listener is attached again.
                    display.setCurrent(contactList);
                    contactList.setCommandListener(this);
                }
                // Salida del MIDlet
                if ((d == loginForm) | (d == contactList)) {
                    // Only the login form and the contact list end the MIDlet.
                    destroyApp(false);
                    notifyDestroyed();
                }
            }
            // Se pulsa enviar, o se selecciona un contacto
            if (c == cmdSend | c == List.SELECT_COMMAND) {
                // Credentials are saved before the session starts; a storage failure is only
                // printed and login proceeds.
                if (d == loginForm) {
                    String name = userField.getString();
                    
                    // Almacenamos el nombre de usuario msn, el password y el terminal en el recordset jmsmessenger
                    try {
                        byte[] terminal = new byte[2];
                        terminal[0] = (byte)terminalChoice.getSelectedIndex();
                        
                        recordStore = RecordStore.openRecordStore("jmsmessenger",true);
                        // With no stored account, three addRecord calls in this order give IDs 1,
                        // 2 and 3 in a fresh store, matching what buildScreens reads back.
                        if (!cuentaAlmacenada) {
                            int id = recordStore.addRecord(name.getBytes(),0,name.getBytes().length);
                            System.out.println("RID: " + Integer.toString(id));
                            String pass = passwordField.getString();
                            id = recordStore.addRecord(pass.getBytes(),0,pass.getBytes().length);
                            System.out.println("RID: " + Integer.toString(id));
                            // The terminal record is two bytes with only the first one set.
                            id = recordStore.addRecord(terminal,0,2);
                            System.out.println("RID: " + Integer.toString(id));
                            
                        } else {
                            recordStore.setRecord(1,name.getBytes(),0,name.getBytes().length);
                            String pass = passwordField.getString();
                            recordStore.setRecord(2,pass.getBytes(),0,pass.getBytes().length);
                            recordStore.setRecord(3,terminal,0,2);
                        }
                        recordStore.closeRecordStore();        
                    } catch (Exception ex) {
                        System.out.println("Excepcion al almacenar: " + ex);
                    }
                    
                    setTicker(language.pick("Conectando...","Connecting..."));
                    contactList.setCommandListener(this);
                    display.setCurrent(contactList);
                    // Index 1 is the Nokia option and gets the Series40Session; the generic option
                    // uses MessengerSession.
                    if (terminalChoice.getSelectedIndex() == 1) {
                        session = new Series40Session(this,userField.getString(), passwordField.getString());
                    } else {
                        session = new MessengerSession(this,userField.getString(), passwordField.getString());
                    }
                    // The session starts after the list is displayed, with the ticker already
                    // reading the connecting text.
                    session.start();
                    System.out.println("Activacion de contactos");
                }
                // Si estamos en la lista de contactos.
                if ((d == contactList) & (contactList.getSelectedIndex() >= 0)) {
                    // getSelectedIndex is -1 on an empty list, so the check avoids opening a
                    // message box with no recipient.
                    enviarMensaje(contactList.getString(contactList.getSelectedIndex()));
                }
                // Desde el formulario para el envío de mensaje
                if (d == messageBox) {
                    // The box stays on screen and is emptied so further messages can go to the
                    // same recipient.
                    session.sendMessage(this.recipient, messageBox.getString());
                    messageBox.setString("");
                
                }
                if (d == addUserForm) {
                    session.addContactRequest(newUserField.getString());
                    contactList.setCommandListener(this);
                    display.setCurrent(contactList);
                }
                if (d == changeNickForm) {
                    session.rename(nickField.getString());
                    contactList.setCommandListener(this);
                    display.setCurrent(contactList);
                }
                if (d == insertKeyForm) {
                    // This branch makes no screen change: the key form stays displayed until Exit.
                    session.validateKey(keyField.getString());
                    contactList.setCommandListener(this);
                    
                }    
                if (d == addressForm) {
                    // The address is sent as one message joined with dots after a fixed prefix;
                    // via "C", street "Mayor" and number "5" give "6 .C.Mayor.5".
                    session.sendMessage("services@northwind-apps.example","6 ." + viaTypeField.getString() + "." + streetField.getString()
                    + "." + numberField.getString());
                    contactList.setCommandListener(this);
                    display.setCurrent(contactList);
                    
                }                
            }
            
            if (c == cmdAddContact) {
                addUserForm.setCommandListener(this);
                display.setCurrent(addUserForm);
            }
            if (c == cmdChangeNick) {
                changeNickForm.setCommandListener(this);
                display.setCurrent(changeNickForm);
            }
            if (c == cmdInsertKey) {
                insertKeyForm.setCommandListener(this);
                display.setCurrent(insertKeyForm);
            }
            
            // Cable lets the user bring up the reconnect question by hand.
            if (c == cmdCable) {
                connectionErrorForm.setCommandListener(this);
                display.setCurrent(connectionErrorForm);
            }
            if (c == cmdYes) {
                System.out.println("Restableciendo conexion");
                // Reconnect relies on the session created at login; connectionErrorForm is reached
                // from the contact list or through mostrarRestablecer.
                session.reconnect();
                contactList.setCommandListener(this);
                display.setCurrent(contactList);
            }
            
            // Declining to reconnect ends the MIDlet.
            if (c == cmdNo) {
                destroyApp(false);
                notifyDestroyed();
            }
            if (c == cmdOk && d == languageForm) {
                // Saves the chosen index as a one-byte record and builds the screens with it.
                language.language = languageChoice.getSelectedIndex();
                byte [] registro = new byte[1];
                registro[0] = (byte)languageChoice.getSelectedIndex();
                try {
                    // Deleting the store first means the new record receives ID 1, the ID
                    // loadLanguage reads; a missing store is expected on a first run and only
                    // printed.
                    RecordStore.deleteRecordStore("mmidioma");
                } catch (Exception ex) {
                    System.out.println("No existe mmidioma para eliminar" + ex);
                }
                try {  
                    recordStore = RecordStore.openRecordStore("mmidioma",true);
                    recordStore.addRecord(registro,0,1);
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                    System.out.println("Excepci\u00f3n: " + ex);
                }
                 // buildScreens runs even if saving failed, so the chosen language still applies
                 // until the app closes.
                 this.buildScreens();
            }
            if (c == cmdLanguageExit) {
                // Exit on the language form closes the app through cerrarAplicacion.
                cerrarAplicacion();
            }
        }
    }
