/*
 * Stores scanned Wi-Fi entries in a single SQLite table keyed by address, opening a writable
 * database in each call and closing it afterwards. saveScan inserts or replaces a row built from a
 * WifiScan, while updateWifi rewrites the device and MAC of the row whose address matches.
 */
package app.pnd.fourg.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.pnd.fourg.model.WifiScan;

public class MyDataBase extends SQLiteOpenHelper {

    public void saveScan(WifiScan wifiScan) {
        // database handler
        SQLiteDatabase db = this.getWritableDatabase();


        // insert row
        ContentValues values = new ContentValues();
        values.put("wifi_address", wifiScan.getAddress());
        values.put("wifi_device", wifiScan.getDevice());
        values.put("wifi_mac", wifiScan.getMac());


        // Address is the primary key, so saving a scan whose address is already stored replaces
        // that row instead of failing; the returned row id is -1 if the insert fails.
        long rowId = db.insertWithOnConflict("wifi_password", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        System.out.println("here is the long id "+rowId);
        // close db connection
        db.close();


    }
    public void updateWifi(String address,String device,String mac)
    {
        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues values =new ContentValues();
        values.put("wifi_address",address);
        values.put("wifi_device",device);
        values.put("wifi_mac",mac);
        // Matches on the address passed in, so the address column is rewritten with its own value;
        // if no row has that address, nothing changes and no row is added.
        db.update("wifi_password",values,"wifi_address = ?",new String[]{address});
        db.close();
    }

    public MyDataBase(Context context) {
        super(context, "Wifi Password", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String createTable = "CREATE TABLE wifi_password(wifi_address TEXT PRIMARY KEY,wifi_device TEXT,wifi_mac TEXT)";
        sqLiteDatabase.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
