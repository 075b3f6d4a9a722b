/*
 * Reports the host operating system from the os.name system property.
 */
package syneza.cardtocloud;

public class OsNameUtility
{
    public static final String MAC_OS = "Mac OS";
    public static final String LINUX_OS = "LINUX";
    public static final String OS_NAME_PROPERTY = "os.name";

    public String getOsName()
    {
        return System.getProperty(OS_NAME_PROPERTY);
    }

    public boolean isMac()
    {
        // Case-sensitive prefix test, so the name must begin exactly with "Mac OS".
        return getOsName().startsWith(MAC_OS);
    }

    public boolean isLinux()
    {
        // Upper-cases first, so "Linux" and "linux" both match.
        return getOsName().toUpperCase().contains(LINUX_OS);
    }
}
