package com.sun.srs.inca;

import java.util.Properties;

/**
 * STAND-IN for the INCA client library of Sun's SEMS user directory, which
 * cannot be had here: a user's record, read from the users file.
 */
public class INCAUserInfo {

    private String userName;
    private Properties users;

    INCAUserInfo(String userName, Properties users) {
        this.userName = userName;
        this.users = users;
    }

    private String field(String name) {
        return users.getProperty(userName + "." + name);
    }

    public String getUserName() { return userName; }
    public String getName() { return field("name"); }
    public String getFirstName() { return field("firstName"); }
    public String getMiddleName() { return field("middleName"); }
    public String getLastName() { return field("lastName"); }
    public String getNamePrefix() { return field("namePrefix"); }
    public String getNameSuffix() { return field("nameSuffix"); }
    public String getEmail() { return field("email"); }
    public String getTimeZone() { return field("timeZone"); }
    public String getTitle() { return field("title"); }
    public String getDepartment() { return field("department"); }
    public String getCompany() { return field("company"); }
    public String getAddress1() { return field("address1"); }
    public String getAddress2() { return field("address2"); }
    public String getAddress3() { return field("address3"); }
    public String getCity() { return field("city"); }
    public String getState() { return field("state"); }
    public String getPostalCode() { return field("postalCode"); }
    public String getISOCountryName() { return field("isoCountryName"); }
    public String getFaxNumber() { return field("faxNumber"); }
    public String getPhoneNumber() { return field("phoneNumber"); }
    public String getDescription() { return field("description"); }
}
