/*
 * Represents a one-time code that grants a permission group for a number of days, identified by a
 * random 16-character uppercase hex key. A new code draws its key in the constructor.
 * readFromConfig and writeToConfig map a code to and from a YAML section named by its key, with
 * group and countDay as children.
 */
package calsalio.net.emeralddonation;

import java.security.SecureRandom;
import java.util.Random;

import org.bukkit.configuration.file.YamlConfiguration;

public class Code
{
    private String key = "";
    private String group = "";
    /**
     * Number of days the group lasts once the code is redeemed.
     */
    private int countDay = 0;

    public Code(String group, int countDay)
    {
        this.group = group;
        this.countDay = countDay;
        this.key = this.generateKey();
    }

    public String getKey()
    {
        return key;
    }
    
    public String getGroup()
    {
        return this.group;
    }
    
    public int getCountDay()
    {
        return this.countDay;
    }
    
    public static Code readFromConfig(YamlConfiguration config, String key)
    {
        // The key generated by the constructor is thrown away and the stored section name becomes
        // the key, so a code keeps the same key across restarts.
        Code c = new Code("", 0);
        c.key = key;
        c.group = config.getString(String.format("%s.group", key));
        c.countDay = config.getInt(String.format("%s.countDay", key));
        return c;
    }
    
    public static void writeToConfig(YamlConfiguration config, Code code)
    {
        config.set(String.format("%s.group", code.key), code.group);
        config.set(String.format("%s.countDay", code.key), code.countDay);
    }
    
    /**
     * Shared by all instances; SecureRandom is a cryptographically strong generator.
     */
    private static Random r = new SecureRandom();
    
    // Builds a 16-character hexadecimal key.
    private String generateKey()
    {
        StringBuilder strB = new StringBuilder();
        int num = -1;
        for (int i = 0; i < 16; i++)
        {
            // Each draw is 0 to 15 and picks one hex digit, so a key carries 16 × 4 = 64 random
            // bits; letters come out uppercase, e.g. 10 gives 'A' and 15 gives 'F'.
            num = r.nextInt(16);
            
            switch(num)
            {
                case 0:{strB.append('0'); break;}
                case 1:{strB.append('1'); break;}
                case 2:{strB.append('2'); break;}
                case 3:{strB.append('3'); break;}
                case 4:{strB.append('4'); break;}
                case 5:{strB.append('5'); break;}
                case 6:{strB.append('6'); break;}
                case 7:{strB.append('7'); break;}
                case 8:{strB.append('8'); break;}
                case 9:{strB.append('9'); break;}
                case 10:{strB.append('A'); break;}
                case 11:{strB.append('B'); break;}
                case 12:{strB.append('C'); break;}
                case 13:{strB.append('D'); break;}
                case 14:{strB.append('E'); break;}
                case 15:{strB.append('F'); break;}
            }
        }
        
        return strB.toString();
    }
}
