/*
 * Holds one DNS service's name and two addresses with the ping last measured for each, so one list
 * row can show both readings; the package-private constructor means rows are built only within
 * this package.
 */
package api.app.pingtoolkit;

/**
 * One DNS service with its primary and secondary address. Both pings stay 0 until measured.
 */
public class DnsServerItem {

    private String name;
    private String ip;
    private String secIp;
    private int ping;
    private int secPing;

    DnsServerItem(String name, String ip, String secIp){
        this.name=name;
        this.ip=ip;
        this.secIp=secIp;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public String getsecIp() {
        return secIp;
    }

    public int getPing() {
        return ping;
    }

    public int getsecPing() {
        return secPing;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public void setsecPing(int secPing) {
        this.secPing = secPing;
    }
}
