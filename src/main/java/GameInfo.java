/**
 * Plain holder of two integers and five strings as public mutable fields.
 */
public final class GameInfo
{

    public int major;
    public int minor;
    public String developer;
    public String name;
    public String supportEmail;
    public String hotline;
    public String url;
}
