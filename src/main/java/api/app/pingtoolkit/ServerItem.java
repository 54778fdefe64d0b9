package api.app.pingtoolkit;

/**
 * One row of a game's server list. ping stays 0 until the address has been pinged.
 */
public class ServerItem {

    private String name;
    private String ip;
    private int ping;

    ServerItem(String name, String ip){
        this.name=name;
        this.ip=ip;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }
}
