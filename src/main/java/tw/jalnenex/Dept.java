/*
 * Holds three levels of department ids and names plus a car count kept as a string; compareTo
 * orders only by the first-level name, lexicographically by String.compareTo, reduced to -1, 0 or
 * 1.
 */
package tw.jalnenex;

import java.io.Serializable;

public class Dept implements Serializable, Comparable<Dept> {

    public String mDept1_id="";
    public String mDept1_name ="";
    public String mDept2_id="";
    public String mDept2_name ="";
    public String mDept3_id="";
    public String mDept3_name ="";
    public String mCar_Count="0";

    @Override
    public int compareTo(Dept o) {
        int flag=this.mDept1_name.compareTo(o.mDept1_name);
        if(flag < 0) return -1;
        if(flag ==0 ) return 0;
        else
            return 1;
    }

}
