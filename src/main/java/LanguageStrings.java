/*
 * Loads key/value text pairs from the resource /res/language.txt into two parallel static vectors
 * and looks them up by key. loadLanguage reads UTF-16 little-endian lines of the form key =
 * "value"; translate scans keys in load order and falls back to the key itself, and getInt parses
 * a translated value as an integer. Loading twice appends duplicates, and translate returns the
 * first match.
 */
import java.io.DataInputStream;
import java.util.Vector;

public class LanguageStrings
{
    public static Vector keys = new Vector();
    public static Vector values = new Vector();

    public LanguageStrings()
    {
    }

    public static void loadLanguage()
    {
        String strFileName = "/res/language.txt";
        
        try
        {
            
            String str = "";
            char ch;
            char oldCh;
            boolean more;
            boolean last;
            DataInputStream myDat;
            String keyCode;
            String keyVal;
            
            myDat = new DataInputStream(strFileName.getClass().getResourceAsStream(strFileName));
        
            // file is UTF-16 little endian and must start with a byte order mark
            int bom = myDat.readUnsignedShort();
            // readUnsignedShort is big-endian, so the little-endian mark bytes FF FE read as
            // 0xFFFE; any other start ends loading with nothing added.
            if (bom != 0xFFFE)
            {
                myDat.close();
                return;
            }

            last = false;
            while (!last)
            {
                str = "";
                more = true;
                oldCh = ' ';
                while (more)
                {
                    try {
                        // Characters are built low byte first. Reading past the end throws, ending
                        // this line and the outer loop, so a final line without a line break is
                        // still parsed.
                        ch = (char)(myDat.readUnsignedByte() + (myDat.readUnsignedByte() << 8));
                        if (oldCh == ' ') oldCh = ch;
                        if (ch == '\r' || ch == '\n')
                        {
                            
                        }
                        else if (ch == 'n' && str.length() > 0 && str.charAt(str.length() - 1) == '\\')
                        {
                            // A backslash followed by n becomes a real newline in the text.
                            str = str.substring(0, str.length() - 1);
                            str += '\n';
                        }
                        else
                            str += ch;

                        // CR and LF are never stored; a line ends only when LF follows CR, so a
                        // lone LF joins two lines.
                        if (ch == '\n' && oldCh == '\r')
                        {
                            more = false;
                        }

                        oldCh = ch;
                    } catch (Exception err) {
                        more = false;
                        last = true;
                    }
                    
                }

                str = str.trim();

                if (str != null)
                {
                    if (str.indexOf("=") != -1)
                    {
                        // process this

                        keyCode = str.substring(0, str.indexOf("=")).trim();
                        keyVal = str.substring(str.indexOf("=")+1, str.length()).trim();
                        // Drops the value's first and last characters, e.g. TITLE = "Hello" stores
                        // "Hello". A value under two characters throws, and the outer catch ends
                        // loading.
                        keyVal = keyVal.substring(1, keyVal.length() - 1);

                        keys.addElement(keyCode);
                        values.addElement(keyVal);
                    }

                    str = null;
                }
            }
            myDat.close();
            
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    public static String translate(String key)
    {
        int len = keys.size();
        String k;

        for (int t=0; t<len; t++)
        {
            k = (String)keys.elementAt(t);
            if (k.equals(key)) {
                if (values.elementAt(t) == null) {
                    System.out.println("Could not find '" + key + "'");
                }
                return (String)values.elementAt(t);
            }
        }

        // A missing key is returned unchanged, so callers get the key text instead of a
        // translation.
        System.out.println("Could not find '" + key + "'");

        return key;
    }

    public static int getInt(String key)
    {
        String str = translate(key);
        try
        {
            // Any parse failure, including a missing key returned as is, yields 0.
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return 0;
        }
    }
}
