/*
 * Keeps one shared record of user profile values, reached through getInstance. Every field starts
 * as an empty string, and every setter keeps the old value when StringUtils.isNotEmpty rejects the
 * argument. So a value, once set, can be replaced but not cleared back to empty; only
 * removeInstance followed by getInstance gives a blank record. prepare fills the record from the
 * stored UserProfile and the device e-mail, and getDeviceLocation passes straight through to
 * AppInfo.
 */
package com.tellalin.sdk.models;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Keep;

import com.tellalin.app.pokktsdk.util.EmailProvider;
import com.tellalin.app.pokktsdk.util.StringUtils;
import com.tellalin.sdk.storage.StorageInitializer;
import com.tellalin.sdk.utils.AppInfo;

@Keep
public class TellalinUserDetails {
    // Singleton instance of this class
    private static TellalinUserDetails userDetails;

    // private fields holding the user's values; empty values are ignored by the setters
    private String name = "";

    private String age = "";

    private String sex = "";

    private String location = "";

    private String maritalStatus = "";

    private String birthday = "";

    private String facebookId = "";

    private String twitterHandle = "";

    private String educationInfo = "";

    private String nationality = "";

    private String employmentStatus = "";

    private String emailAddress = "";

    private String maturityRating = "";

    private String mobileNumber = "";

    /**
     * The public constructor sits alongside the singleton, so an object made with new is separate
     * from the one getInstance returns and is not affected by removeInstance.
     */
    public TellalinUserDetails() {

    }

    /**
     * Creates the instance on the first call and hands back that same object on every later call
     * until removeInstance runs.
     */
    public static TellalinUserDetails getInstance() {
        if (userDetails == null) {
            userDetails = new TellalinUserDetails();
        }
        return userDetails;
    }

    /**
     * Drops only the shared reference; objects already handed out keep their values, and the next
     * getInstance builds a new, empty record.
     */
    public static void removeInstance() {
        userDetails = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        if (StringUtils.isNotEmpty(aName)) {
            this.name = aName;
        }
    }

    /**
     * Example: setAge("30") followed by setAge("") leaves age as "30", because the empty argument
     * fails the isNotEmpty test.
     */
    public void setAge(String aAge) {
        if (StringUtils.isNotEmpty(aAge)) {
            this.age = aAge;
        }
    }

    public String getAge() {
        return age;
    }

    public void setSex(String aSex) {
        if (StringUtils.isNotEmpty(aSex)) {
            this.sex = aSex;
        }
    }

    public String getSex() {
        return sex;
    }

    public void setLocation(String aLocation) {
        if (StringUtils.isNotEmpty(aLocation)) {
            this.location = aLocation;
        }
    }

    public String getLocation() {
        return location;
    }

    public void setMaritalStatus(String aMaritalStatus) {
        if (StringUtils.isNotEmpty(aMaritalStatus)) {
            this.maritalStatus = aMaritalStatus;
        }
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setBirthday(String aBirthday) {
        if (StringUtils.isNotEmpty(aBirthday)) {
            this.birthday = aBirthday;
        }
    }

    public String getBirthday() {
        return birthday;
    }

    public void setFacebookId(String aFacebookId) {
        if (StringUtils.isNotEmpty(aFacebookId)) {
            this.facebookId = aFacebookId;
        }
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setTwitterHandle(String aTwitterHandle) {
        if (StringUtils.isNotEmpty(aTwitterHandle)) {
            this.twitterHandle = aTwitterHandle;
        }
    }

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public void setEducationInformation(String information) {
        if (StringUtils.isNotEmpty(information)) {
            this.educationInfo = information;
        }
    }

    public String getEducationInformation() {
        return educationInfo;
    }

    public void setNationality(String aNationality) {
        if (StringUtils.isNotEmpty(aNationality)) {
            this.nationality = aNationality;
        }
    }

    public String getNationality() {
        return nationality;
    }

    public void setEmploymentStatus(String aEmploymentStatus) {
        if (StringUtils.isNotEmpty(aEmploymentStatus)) {
            this.employmentStatus = aEmploymentStatus;
        }
    }

    public String getEmploymentStatus() {
        return employmentStatus;
    }

    /**
     * This field is automatically updated from the device, no need to call
     * set/get
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * This field is automatically updated from the device, no need to call
     * set/get
     */
    public void setEmailAddress(String aEmailAddress) {
        if (StringUtils.isNotEmpty(aEmailAddress)) {
            this.emailAddress = aEmailAddress;
        }
    }

    public void setMaturityRating(String aMaturityRating) {
        if (StringUtils.isNotEmpty(aMaturityRating)) {
            this.maturityRating = aMaturityRating;
        }
    }

    public String getMaturityRating() {
        return maturityRating;
    }

    public void setMobileNumber(String mobileNumber) {
        if (StringUtils.isNotEmpty(mobileNumber)) {
            this.mobileNumber = mobileNumber;
        }
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * The location is not stored on the record; each call asks AppInfo again for the given
     * context.
     */
    public Location getDeviceLocation(Context aContext) {
        return AppInfo.getDeviceLocation(aContext);
    }

    /**
     * StorageInitializer.init runs before any UserProfile field is read. Only name, age, sex,
     * marital status, birthday, Facebook id and e-mail are filled here; the other fields keep
     * whatever callers set.
     */
    public void prepare(Context aContext) {
        StorageInitializer.init(aContext);
        // Each value goes through the filtering setter, so an empty profile field does not
        // overwrite a value already present.
        this.setName(UserProfile.getInstance().name);
        this.setAge(UserProfile.getInstance().age);
        this.setSex(UserProfile.getInstance().sex);
        this.setMaritalStatus(UserProfile.getInstance().maritalStatus);
        this.setBirthday(UserProfile.getInstance().birthday);
        this.setFacebookId(UserProfile.getInstance().facebookId);
        // The e-mail comes from EmailProvider for the given context rather than from the profile.
        this.setEmailAddress(EmailProvider.getEmail(aContext));
    }

}
