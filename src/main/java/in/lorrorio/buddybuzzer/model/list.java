/*
 * Holds one row of the list table: a string id, a username, a display identity, a ring flag, a
 * message, a thread URL and a last-seen time, defaulting to "" and false.
 */
package in.lorrorio.buddybuzzer.model;

public class list {
    String uname="";
    String threadUrl="";
    String DName="";
    boolean ring=false;
    String msg="";
    String lastseen="";
    private String id;

    public list(String id){
        this.id = id;
    }
    public list(String id,String uid){
        this.id = id;
        this.uname=uid;
    }
    public list(String id,String uname,String idn){
        this.uname=uname;
        this.DName=idn;
        this.id = id;
    }
    /**
     * An a_ring of 0 gives false and any other value gives true, matching how the stored integer
     * flag is read back.
     */
    public list(String id,String uname,String idn,int a_ring){
        this.uname=uname;
        this.DName=idn;
        this.ring=(a_ring==0)? false:true;
        this.id = id;
    }
    public void setThreadUrl(String url){
        this.threadUrl=url;
    }
    public void setUname(String name){
        this.uname=name;
    }
    public void setIdn(String idn){
        this.DName=idn;
    }
    public void setRing(Boolean bool){ this.ring = bool; }
    public void setLastSeen(String last){ this.lastseen = last ; }
    public void setMsg(String msg){ this.msg = msg; }
    public String getThreadUrl(){
        return  this.threadUrl;
    }
    public String getUname(){
        return this.uname;
    }
    public String getIdn(){
        return getIdn("");
    }
    /**
     * Returns the display identity, or name when that is null or empty. The no-argument form falls
     * back to "".
     */
    public String getIdn(String name){
        return (this.DName!=null && !this.DName.equals(""))? this.DName: name;
    }
    public boolean getRing(){
        return this.ring;
    }
    public String getLastSeen(){
        return this.lastseen ;
    }
    public String getMsg(){
        return this.msg;
    }
    public String getId() {
        return id;
    }

    /**
     * Compares ids only. Because the parameter is a list, this overloads rather than overrides
     * Object.equals, so collections such as ArrayList.contains don't call it.
     */
    public boolean equals(list l2){
        if(this.id.equals(l2.getId())){
          return true;
        }
        else {
            return false;
        }
    }
}
