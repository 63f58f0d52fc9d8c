/**
 * Holds one lazily created shared instance whose language field picks between two strings: 0
 * returns the first, 1 the second, and any other value the first.
 */
public final class Language {
    public int language = 0;
    private static Language instance = null;
    
    public static final Language getInstance() {
        
        if (instance == null)
            instance = new Language();
        
        return instance;
        
    }
    
    public final String pick(String sp, String en) {
        
        switch (language) {
            case 0: return sp;
            case 1: return en;
            default: return sp;
        }
        
    }
    
}
