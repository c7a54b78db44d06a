/*
 * Holds one vehicle's state as public mutable fields, filled from a server map by setCarObject and
 * ordered by compareTo when a list is sorted. mapNullHandler turns a missing or null entry into ""
 * and casts every other value to String, so each map value read must be a String. Sorting by speed
 * happens only when mIsSortBySpeed is true and mSortDirection is 1 or -1 on each element.
 */
package tw.jalnenex;

import java.io.Serializable;
import java.util.Map;

public class CarObject implements Serializable, Comparable<CarObject> {

    // for array list sorting
    public boolean mIsSortBySpeed = false; // normal
    public int mSortDirection; // 1: ASC -1: DESC
    public String mId = "";
    public String mLincence = "";
    public String mStatus = "";
    public int mStatus_int = 0;
    /**
     * Coordinates stay strings; setCarObject stores "0" when the map gives none.
     */
    public String mX = "0";
    public String mY = "0";
    public float mSpeed = 0;
    public String mCaption = "";
    public String mTime = "";
    public String mBE_Time="";
    public String mIP = "";
    public String mCarNo = "";
    public String mEmpName = "";
    public String mEmpTel = "";
    public String mDeptId = "";
    public String mDeptName= "";
    public String mTeamName="";
    public String mSupportUser = "";
    public String mDirection = "";
    public String mCarType = "";
    public String mCarTeam = "";
    public String mTemper ="";
    public String mDrivername="";
    public String mDrivertel="";
    public String mCarAssort="";
    /**
     * Reset to 0 on every setCarObject call.
     */
    public int mCarKit;
    public String empId;
    /**
     * Defaults to "0", but setCarObject writes "" here when "temperature" is missing, and the same
     * holds for temp1.
     */
    public String temp="0";
    public String temp1="0";
    @Override
    public int compareTo(CarObject o) {
        if(mIsSortBySpeed) {
            if(o.mSpeed > this.mSpeed) return -1 * mSortDirection;
            if(o.mSpeed == this.mSpeed) return 0;
            return 1 * mSortDirection;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
	public void setCarObject(Map<String, Object> carList) {
        mLincence = mapNullHandler(carList, "Lincence");
        // A missing or null Status_int, for which mapNullHandler yields "", counts as 0, and so
        // does Speed below. A non-numeric one throws NumberFormatException.
        String statusInt = mapNullHandler(carList, "Status_int");
        mStatus_int = statusInt.equals("") ? 0 : Integer.valueOf(statusInt);
        mDrivertel=mapNullHandler(carList, "drivertel");
        mDirection=mapNullHandler(carList, "arrow");
        mIP = mapNullHandler(carList, "IP");
        mCarAssort=mapNullHandler(carList, "Car_Assort");
        mTemper=mapNullHandler(carList, "temper");
        mStatus = mapNullHandler(carList, "STATUS");
        String speed = mapNullHandler(carList, "Speed");
        mSpeed = speed.equals("") ? 0 : Float.valueOf(speed);
        // Example: "12#30#05" becomes "12:30:05"; "#" has no special meaning as a regex, so each
        // one is replaced.
        mTime = mapNullHandler(carList, "Time").replaceAll("#", ":");
        mId = mapNullHandler(carList, "CarID");
        mCaption = mapNullHandler(carList, "CAPTION");
        mDrivername=mapNullHandler(carList, "drivername");
        mY = mapNullHandler(carList, "Y");
        // A blank Y, and likewise a blank X below, becomes "0".
        if (mY.equals("")) {
            mY = "0";
        }
        mX = mapNullHandler(carList, "X");
        if (mX.equals("")) {
            mX = "0";
        }
        mCarKit = 0;
        temp = mapNullHandler(carList, "temperature");
        temp1 = mapNullHandler(carList, "temperature1");
        mEmpName = mapNullHandler(carList,"_emp_name"); //員工姓名
        empId = mapNullHandler(carList,"_emp_id"); //員工工號


    }

    /**
     * String.valueOf(null) is "null", so a missing key or a null value gives "", and so does the
     * literal string "null". A non-String value such as a Double throws ClassCastException.
     */
    public String mapNullHandler(Map<String, Object> map, String key) {

        return !String.valueOf(map.get(key)).equals("null") ? (String) map.get(key) : "";
    }

    public void setIsSortBySpeed(boolean isSortBySpeed) {
        mIsSortBySpeed = isSortBySpeed;
    }

    public void setSortDirection(int sortDirection) {
        mSortDirection = sortDirection;
    }

    public String getmCarNo() {
        return mCarNo;
    }
    public void setmCarNo(String mCarNo) {
        this.mCarNo = mCarNo;
    }
    public String getmIP() {
        return mIP;
    }
    public void setmIP(String mIP) {
        this.mIP = mIP;
    }
    public int getmStatus_int() {
        return mStatus_int;
    }
    public void setmStatus_int(int mStatus_int) {
        this.mStatus_int = mStatus_int;
    }
    public String getmId() {
        return mId;
    }
    public void setmId(String mId) {
        this.mId = mId;
    }
    public String getmLincence() {
        return mLincence;
    }
    public void setmLincence(String mLincence) {
        this.mLincence = mLincence;
    }
    public String getmStatus() {
        return mStatus;
    }
    public void setmStatus(String mStatus) {
        this.mStatus = mStatus;
    }
    public String getmX() {
        return mX;
    }
    public void setmX(String mX) {
        this.mX = mX;
    }
    public String getmY() {
        return mY;
    }
    public void setmY(String mY) {
        this.mY = mY;
    }
    public float getmSpeed() {
        return mSpeed;
    }
    public void setmSpeed(float mSpeed) {
        this.mSpeed = mSpeed;
    }
    public String getmCaption() {
        return mCaption;
    }
    public void setmCaption(String mCaption) {
        this.mCaption = mCaption;
    }
    public String getmTime() {
        return mTime;
    }
    public void setmTime(String mTime) {
        this.mTime = mTime;
    }
    public String getmBE_Time() {
        return mBE_Time;
    }
    public void setmBE_Time(String mBE_Time) {
        this.mBE_Time = mBE_Time;
    }
}
