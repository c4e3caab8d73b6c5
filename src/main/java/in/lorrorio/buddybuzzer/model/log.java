/*
 * Carries one session row of the log table: a numeric id, a username, and in and out times as
 * text, defaulting to 0 and "".
 */
package in.lorrorio.buddybuzzer.model;

public class log {
    int id=0;
    String uid="";
    String in="";
    String out="";

    public  log(){ /*EMPTY*/}
    public  log(int id,String uid,String in){
        this.id=id;
        this.uid=uid;
        this.in=in;
    }
    public  log(int id,String uid,String in,String out){
        this.id=id;
        this.uid=uid;
        this.in=in;
        this.out=out;
    }
    /**
     * Leaves out as "". database.addToLog skips any log whose out time is empty, so a session
     * built here is stored only after setOutTime.
     */
    public  log(String uid,String in){
        this.uid=uid;
        this.in=in;
    }
    public  log(String uid,String in,String out){
        this.uid=uid;
        this.in=in;
        this.out=out;
    }
    public void setId(int id){
        this.id=id;
    }
    public void setUid(String uid){
        this.uid=uid;
    }
    public void setInTime(String in){
        this.in=in;
    }
    public void setOutTime(String out){
        this.out=out;
    }
    public long getId(){
        return  this.id;
    }
    public String getUid(){
        return this.uid;
    }
    public String getInTime(){
        return this.in;
    }
    public String getOutTime(){
        return this.out;
    }
}
