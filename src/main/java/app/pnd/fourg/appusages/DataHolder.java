/*
 * A plain carrier that the constructor fills in full; the class offers getters only for name,
 * packageName and dataType, the values the details screen reads, while the other fields are only
 * written.
 */
package app.pnd.fourg.appusages;

import java.io.Serializable;

/**
 * One usage row as handed to the details screen in the "dataholder" extra. dataType is the period
 * index of the list the row came from.
 */
public class DataHolder implements Serializable {
    /**
     * Every field is a String or a primitive, so default Java serialization handles the whole
     * object inside the intent extra.
     */
    private String name;
    private String packageName;
    private String className;
    private long time;
    private long total;
    private int type;
    private int count;
    private long mobile;
    private long foreground;
    private long wifi;
    /**
     * Read by the details screen as an index into uses_data, so it must stay within that array.
     */
    private int dataType;
    private int position;

    /**
     * Twelve positional arguments, several of them adjacent longs or ints such as time and total
     * or type and count; a swapped pair still compiles and silently stores each value in the wrong
     * field.
     */
    public DataHolder(String name, String packageName, String className, long time, long total, int type, int count, long mobile, long foreground, long wifi, int dataType, int position) {
        this.name = name;
        this.packageName = packageName;
        this.className = className;
        this.time = time;
        this.total = total;
        this.type = type;
        this.count = count;
        this.mobile = mobile;
        this.foreground = foreground;
        this.wifi = wifi;
        this.dataType = dataType;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setMobile(long mobile) {
        this.mobile = mobile;
    }

    public void setForeground(long foreground) {
        this.foreground = foreground;
    }

    public void setWifi(long wifi) {
        this.wifi = wifi;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
