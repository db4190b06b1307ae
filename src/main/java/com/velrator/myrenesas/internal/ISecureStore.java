/*
 * Persistence contract for saved login credentials, the reporting opt-in flag and agreement
 * acceptance; every operation may fail with MyVelratorException.
 */
package com.velrator.myrenesas.internal;

import com.velrator.myrenesas.MyVelratorException;

public
interface ISecureStore
{
  public CredentialsInfo retrieveCredentials() throws MyVelratorException;

  public void storeCredentials(CredentialsInfo credentials) throws MyVelratorException;

  public void removeCredentials() throws MyVelratorException;

  public boolean getEnableReporting() throws MyVelratorException;

  public void setEnableReporting(boolean bEnableReporting) throws MyVelratorException;

  public String getAgreementId() throws MyVelratorException;

  public void setAgreementId(String strAgreementId) throws MyVelratorException;

  /**
   * The accepted version is looked up per agreement ID, so each agreement keeps its own version.
   */
  public String getAcceptedAgreementVersion(String strAgreementId) throws MyVelratorException;

  public void setAcceptedAgreementVersion(String strAgreementId, String strVersion) throws MyVelratorException;
}
