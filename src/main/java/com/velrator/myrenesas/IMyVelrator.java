package com.velrator.myrenesas;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;

/**
 * Access to MyVelrator framework. User needs to be logged in before firing a request.
 * Task of the module is allow user to login to the MyVelrator framework.
 * <p>
 * If user requires login any request module will try and login user to MyVelrator.
 */
public interface IMyVelrator
{
    /**
     * Event topic for MyVelrator service reporting change in enablement.
     * <p>
     * Listentner should use reportingEnabled property within event to determine if reporting is enabled or disabled.
     */
    String EVENT_TOPIC_REPORTING = "com/velrator/myrenesas/imyrenesas/reporting";

    /**
     * Key for EVENT_TOPIC_REPORTING payload.
     * <p>
     * Listentner should use reportingEnabled property within event to determine if reporting is enabled or disabled.
     */
    String EVENT_PROPERY_KEY_REPORTING_ENABLED = "reportingEnabled";

    /**
     * Checks if user is currently logged in.
     * 
     * @return True if user logged in, else false
     * @throws MyVelratorException 
     */
    public boolean isLoggedIn() throws MyVelratorException;

    /**
     * Prompts for a username/password. If checkCredential is specified it will be tested with the MyVelrator system with
     * the call to ensure the user is logged in
     * 
     * @param parent Eclipse parent shell
     * @param checkCredential compare local credentials to MyVelrator servers
     * @return login status
     * @throws MyVelratorException for reason for failure
     * @throws InterruptedException in case of user initiated cancelation
     */
    public IStatus login(Shell parent, boolean checkCredential) throws MyVelratorException, InterruptedException;

    /**
     * Prompts for a username/password. If checkCredential is specified it will be tested with the MyVelrator system with
     * the call to ensure the user is logged in
     * 
     * @param parent Eclipse parent shell
     * @param checkCredential compare local credentials to MyVelrator servers
     * @param showProxySettingsLink whether the login dialog shows the "Proxy settings" link
     * @return login status
     * @throws MyVelratorException for reason for failure
     * @throws InterruptedException in case of user initiated cancelation
     */
    public IStatus login(Shell parent, boolean checkCredential, boolean showProxySettingsLink) throws MyVelratorException, InterruptedException;

    /**
     * Logout from currently signed in MyVelrator session if any.
     * 
     * @throws MyVelratorException in case of error to signout.
     */
    public void logout() throws MyVelratorException;

    /**
     * Creates a new URL based on the supplied base value and internal token session information.
     * 
     * @param base base URL
     * @param agent agent name, added to the URL and signed with it
     * @return new URL
     */
    public URL getUrl(URL base, String agent)  throws MyVelratorException;

    /**
     * Adds MyVelrator event change listener.
     * 
     * @param listener The listener.
     */
    public void addChangeListener(IMyVelratorChangeListener listener);

    /**
     * Removes MyVelrator event change listener.
     * 
     * @param listener The listener.
     */
    public void removeChangeListener(IMyVelratorChangeListener listener);
    
    /**
     * Checks if user enables the reporting functionality.
     * 
     * @return Whether reporting is enabled or not.
     * @throws MyVelratorException Unable to check reporting status.
     */
    public boolean isReportingEnabled() throws MyVelratorException;
    
    /**
     * Returns if the reporting functionality is configured to require user agreement.
     * @return Reporting agreement is required or not.
     */
    public boolean isReportingAgreementRequired();

    /**
    * Builds the signed reporting content for the given API type and data, optionally compressed.
     * 
    * @param apiType the API type that the content is signed for.
    * @param data the data to report.
    * @param compress whether the content should be compressed. 
    * @throws MyVelratorException if an error occurred while fetching data.
    */
    public String getReportingContent(String apiType, String data, boolean compress) throws MyVelratorException;
}
