/*
 * Public fields are filled by name from info commands or from directory replies. The constructor
 * seeds uin from the roster's own uin, so a fresh instance starts out describing the own account.
 */
package unnamed;

/**
 * A user's details as the server holds them; birthDate is "d.m.yyyy".
 */
public class ServerInfo {
    public String uin;
    public String nick;
    public String firstName;
    public String lastName;
    public String email;
    public String city;
    public String state;
    public String homePage;
    public String company;
    public String department;
    public String position;
    public String birthDate;
    public byte gender;
    public String status;
    public int age;
    public boolean authRequired;

    public ServerInfo(Roster roster) {
        this.uin = roster.ownUin;
    }
}
