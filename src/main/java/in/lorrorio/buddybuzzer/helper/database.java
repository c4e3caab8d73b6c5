/*
 * Stores a list of watched users and their in/out session records in a local SQLite database with
 * two tables, which onCreate builds together on first open. The list and log model classes move
 * into the tables through ContentValues and come back out through cursors. Each method gets the
 * database from the helper itself. Times are text, and the "<" and ">" comparisons in clearup and
 * getSeenAfterList follow time order only when values use getDateTime's "yyyy-MM-dd HH:mm:ss"
 * format, which sorts the same as text and as time.
 */
package in.lorrorio.buddybuzzer.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import in.lorrorio.buddybuzzer.model.list;
import in.lorrorio.buddybuzzer.model.log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class database extends SQLiteOpenHelper {
    private static final String DB="Bzer";// Database name
    private static final int DB_V=1;// Database Version
    private static final String KEY_ID="id";// Primary Key of database
    private static final String KEY_UNAME="username";// Label for username
    private static final String KEY_IDNTY="show_identity";// Label for display identity
    private static final String KEY_MSG="message";// Label for user specific message
    private static final String KEY_URL="thread_url";// Label for User thread page
    private static final String KEY_SEEN="lastseen";// Label for last seen time
    private static final String KEY_RING="ringable";// Label for boolean of ring or not
    private static final String KEY_IN="in_at";// Label fo in time of user
    private static final String KEY_OUT="out_at";// Label for out time of user
    private static final String TAB_LIST="B_list";// List table
    private static final String TAB_LOG="B_log";// Logging table
    /**
     * Username is UNIQUE, so at most one list row exists per username, and an insert that repeats
     * one fails; enList then falls back to an update by id.
     */
    private static final String CREATE_TABLE_LIST = "CREATE TABLE "
            + TAB_LIST + "("
            + KEY_ID + " INTEGER PRIMARY KEY, "
            + KEY_UNAME + " STRING UNIQUE, "
            + KEY_URL   + " STRING, "
            + KEY_IDNTY + " STRING, "
            + KEY_RING  + " BOOLEAN, "
            + KEY_SEEN + " DATETIME, "
            + KEY_MSG  + " STRING "
            + ")";
    /**
     * Usernames repeat here: each row is one session, tied to a list row only by matching username
     * text.
     */
    private static final String CREATE_TABLE_LOG = "CREATE TABLE "
            + TAB_LOG + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_UNAME + " STRING,"
            + KEY_IN    + " DATETIME ,"
            + KEY_OUT   + " DATETIME)";

    public database(Context _context){
        super(_context,DB,null,DB_V);
    }

    @Override
    public void onCreate(SQLiteDatabase sdb){
        sdb.execSQL(CREATE_TABLE_LIST);
        sdb.execSQL(CREATE_TABLE_LOG);
    }

    /**
     * The body is empty, so raising DB_V would leave existing tables and data unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sdb, int old_v,int new_v){
    }

    /**
     * Only inserts when both the in time and the out time are non-empty, so a session whose out
     * time is still "" is never written. Returns the new row id, or -1 when skipped or when the
     * insert fails.
     */
    public long addToLog(log now){
        SQLiteDatabase db =this.getWritableDatabase();
        long in=-1;
        if(!now.getInTime().equals("") && ! now.getOutTime().equals("")) {
            ContentValues table = new ContentValues();
            table.put(KEY_UNAME, now.getUid());
            table.put(KEY_IN, now.getInTime());
            table.put(KEY_OUT, now.getOutTime());
            in = db.insert(TAB_LOG, null, table);

        }
        return in;
    }
    /**
     * Returns every session row for uid as new log objects in cursor order; an unknown uid gives
     * an empty list, not null.
     */
    public ArrayList<log> getAllLogDataFor(String uid){
        ArrayList<log> interim_log_entry=new ArrayList<>();
        String selectQuery ="SELECT  * FROM "+ TAB_LOG+" WHERE "+KEY_UNAME+"=?";
        SQLiteDatabase db =this.getReadableDatabase();
        Cursor c=db.rawQuery(selectQuery,new String[] { String.valueOf(uid) });
        if(c.moveToFirst()){
            do {
                log td=new log();
                td.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                td.setInTime(c.getString(c.getColumnIndex(KEY_IN)));
                td.setOutTime(c.getString(c.getColumnIndex(KEY_OUT)));
                td.setUid(c.getString(c.getColumnIndex(KEY_UNAME)));
                interim_log_entry.add(td);
            }while(c.moveToNext());
        }
        c.close();
        return interim_log_entry;
    }
    public void clearup(long id){
        SQLiteDatabase db=this.getWritableDatabase();
        // removes the log entry with this id if it is older than 30 days
        db.delete(TAB_LOG, KEY_ID + " = ? AND "+KEY_IN+" < ?", new String[] { String.valueOf(id), getDateTime(60L*60*24*30*1000) });
    }
    public long enList(list tag){
        return enList(tag,true);
    }
    /**
     * If addTomine is false, deletes the row with tag's id and returns 0, ignoring the built
     * values. Otherwise it inserts and returns the row id; if insertOrThrow throws, it updates the
     * row with tag's id and returns the count of rows changed, which is 0 when no row has that id.
     */
    public long enList(list tag,boolean addTomine){
        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues ins =new ContentValues();
        ins.put(KEY_ID,tag.getId());
        ins.put(KEY_UNAME,tag.getUname());
        ins.put(KEY_URL, tag.getThreadUrl());
        ins.put(KEY_IDNTY, tag.getIdn());
        ins.put(KEY_RING, tag.getRing());
        ins.put(KEY_MSG, tag.getMsg());
        ins.put(KEY_SEEN, tag.getLastSeen());
        long indx;
        if(!addTomine){
            db.delete(
                    TAB_LIST,KEY_ID+"=?",new String[] { String.valueOf(tag.getId()) });
            indx=0;
        }else{
            try{
                indx=db.insertOrThrow(TAB_LIST,null,ins);
            }catch (Exception e){
                // row already exists, update it instead
                Log.w("debug", tag.getId() + "");
                indx = db.update(TAB_LIST, ins, KEY_ID+"=?", new String[] { String.valueOf(tag.getId()) });

            }
        }

        return indx;
    }

    /**
     * Matches on username, not id; because usernames are UNIQUE, at most one row is read, and the
     * method returns null when none matches.
     */
    public list getFromListById(String uname){
        list tag=null;
        String selectQuery ="SELECT  * FROM "+ TAB_LIST+" WHERE "+KEY_UNAME+"=?";
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c=db.rawQuery(selectQuery,new String[] { String.valueOf(uname) });
        if(c != null && c.getCount()>0){
            c.moveToFirst();

            tag=new list(c.getString(c.getColumnIndex(KEY_ID)));
            tag.setIdn(c.getString(c.getColumnIndex(KEY_IDNTY)));
            // The ringable value comes back as an integer, so any positive value reads as true.
            tag.setRing(c.getInt(c.getColumnIndex(KEY_RING)) > 0);
            tag.setUname(c.getString(c.getColumnIndex(KEY_UNAME)));
            tag.setThreadUrl(c.getString(c.getColumnIndex(KEY_URL)));
            tag.setMsg(c.getString(c.getColumnIndex(KEY_MSG)));
            tag.setLastSeen(c.getString(c.getColumnIndex(KEY_SEEN)));
        }
        c.close();
        return tag;
    }

    /**
     * "*" returns every row. Any other text is split into usernames bound to an IN clause with one
     * "?" each; for example, "a, b" becomes IN (?,?) with "a" and "b".
     */
    public ArrayList<list> getFromList(String names) {
        ArrayList<list> process=new ArrayList<list>();
        String selectQuery;
        String[] selectArgs = null;
        if("*".equals(names))
            selectQuery = "SELECT  * FROM " + TAB_LIST;
        else {
            selectArgs = splitNameList(names);
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < selectArgs.length; i++) {
                if (i > 0) placeholders.append(',');
                placeholders.append('?');
            }
            selectQuery ="SELECT  * FROM "+ TAB_LIST+" WHERE "+KEY_UNAME+" IN ("+placeholders+")";
        }
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c=db.rawQuery(selectQuery,selectArgs);
        if(c != null && c.getCount() >0 ){
            c.moveToFirst();
            do{
                list tag=new list(c.getString(c.getColumnIndex(KEY_ID)));
                tag.setIdn(c.getString(c.getColumnIndex(KEY_IDNTY)));
                tag.setRing(c.getInt(c.getColumnIndex(KEY_RING)) > 0);
                tag.setUname(c.getString(c.getColumnIndex(KEY_UNAME)));
                tag.setThreadUrl(c.getString(c.getColumnIndex(KEY_URL)));
                tag.setMsg(c.getString(c.getColumnIndex(KEY_MSG)));
                tag.setLastSeen(c.getString(c.getColumnIndex(KEY_SEEN)));
                process.add(tag);
            }while (c.moveToNext());
        }
        c.close();

        return process;
    }
    /**
     * Splits on commas and drops unquoted whitespace, so "a b" gives "ab". Single- or
     * double-quoted runs are kept literally. For example, a, 'b''c',"d" yields a, b'c and d. Empty
     * input yields no names, and "a," yields a and "".
     */
    private static String[] splitNameList(String names) {
        ArrayList<String> values = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean pending = false;
        for (int i = 0; i < names.length(); i++) {
            char ch = names.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    // Inside quotes, a doubled quote mark stands for one literal quote; i++ skips
                    // the second mark so it does not end the quoted run.
                    if (i + 1 < names.length() && names.charAt(i + 1) == quote) {
                        current.append(ch);
                        i++;
                    } else {
                        quote = 0;
                    }
                } else {
                    current.append(ch);
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
                // Marks that a value has started, so a lone '' still produces one empty name at
                // the end.
                pending = true;
            } else if (ch == ',') {
                values.add(current.toString());
                current.setLength(0);
                pending = true;
            } else if (!Character.isWhitespace(ch)) {
                current.append(ch);
                pending = true;
            }
        }
        if (pending) {
            values.add(current.toString());
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * Compares lastseen as text; with getDateTime's format, this means seen later than time.
     */
    public ArrayList<list> getSeenAfterList(String time) {
        ArrayList<list> process=new ArrayList<list>();
        String selectQuery ="SELECT  * FROM "+ TAB_LIST+" WHERE "+KEY_SEEN+"  > ?";
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c=db.rawQuery(selectQuery,new String[] { String.valueOf(time) });
        if(c != null && c.getCount() >0 ){
            c.moveToFirst();
            do{
                list tag=new list(c.getString(c.getColumnIndex(KEY_ID)));
                tag.setIdn(c.getString(c.getColumnIndex(KEY_IDNTY)));
                tag.setRing(c.getInt(c.getColumnIndex(KEY_RING)) > 0);
                tag.setUname(c.getString(c.getColumnIndex(KEY_UNAME)));
                tag.setThreadUrl(c.getString(c.getColumnIndex(KEY_URL)));
                tag.setMsg(c.getString(c.getColumnIndex(KEY_MSG)));
                tag.setLastSeen(c.getString(c.getColumnIndex(KEY_SEEN)));
                process.add(tag);
            }while (c.moveToNext());
        }
        c.close();

        return process;
    }

    /**
     * Subtracts backtime milliseconds from now and formats the result in the default time zone; 0
     * gives the current time, and 86,400,000 gives the same clock time one day earlier.
     */
    public String getDateTime(long backtime){
        SimpleDateFormat dateFormat =new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        if(backtime!=0) {
            date.setTime(date.getTime()-backtime);
        }
        return dateFormat.format(date);
    }

    /**
     * getReadableDatabase opens the database if it is closed, so this may open it only to close
     * it.
     */
    public void closeDB() {
        SQLiteDatabase db=this.getReadableDatabase();
        if(db!=null && db.isOpen()){
            db.close();
        }
    }

    /**
     * Updates lastseen on the row whose username is uid. If no row matches, nothing changes, and
     * any exception is dropped, so callers get no result either way.
     */
    public void setLastseen(String uid,String out) {
        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues all=new ContentValues();
        all.put(KEY_SEEN, out);
        try {
            db.update(TAB_LIST, all, KEY_UNAME + "=?", new String[] { String.valueOf(uid) });
        }catch(Exception e){
        }
    }
}
