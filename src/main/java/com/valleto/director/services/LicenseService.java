/*
 * Holds the decoded license key and registration details for this controller and answers which
 * features the license grants. loadRegistrationAndLicense reads the company name and registration
 * key from config and builds registration information with the Base64-encoded MAC address as
 * serial number. It then decodes the key and validates it. registrationInformation must be set, by
 * that method or setRegistrationInformation, before validation, update, unique-key checks or
 * detail building, because all of them dereference it. Registering or updating a key writes it to
 * config and replaces the shared licenseKey and registrationInformation state.
 */
package com.valleto.director.services;

import com.valleto.common.exceptions.AppException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.LicenseKey;
import com.valleto.director.domains.RegistrationInformation;
import com.valleto.director.rest.RestLicenseDetails;

import java.util.HashMap;
import java.util.Map;

public class LicenseService extends DirectorServiceBase
{
    /**
     * Stays null until a non-empty stored key is loaded or an update is accepted; getLicenseKey
     * hands callers an empty LicenseKey instead of null or empty.
     */
    private LicenseKey                licenseKey;
    private RegistrationInformation   registrationInformation;

    public RegistrationInformation getRegistrationInformation()
    {
        return registrationInformation;
    }

    public boolean isValidLicense()
    {
        boolean devMode = getConfigService().getBooleanValue("dev.codingEnv");
        devMode = false;

        // True only when a key has been loaded and validateLicenseKey has marked it valid.
        return devMode || (this.licenseKey != null && licenseKey.isValid());
    }

    public LicenseKey getLicenseKey() {
        return !Utils.checkNullEmpty(licenseKey) ? licenseKey : new LicenseKey();
    }
    
    /**
     * A control-UI-only configuration expects product code "cui", and any other expects
     * LicenseKey.PRODUCT_CODE, so a key issued for one is rejected by the other.
     */
    private String resolveProductCode() {
		return getConfigService().isControlUIAppOnly() ? "cui"
				: LicenseKey.PRODUCT_CODE;
	}

    public void loadRegistrationAndLicense()
    {
        String companyName = (String) getConfigService().getStringValue("companyName");

        String regKey = getConfigService().getStringValue("registrationKey");

        // A new instance is built on every call, so a reference obtained earlier from
        // getRegistrationInformation no longer reflects the current state.
        registrationInformation = new RegistrationInformation();
        registrationInformation.setCompanyName(companyName);
        registrationInformation.setSerialNumber(getEncodedMacAddress());
        registrationInformation.setRegistrationKey(regKey);

        // With no stored key, licenseKey keeps whatever it held before, which is null on first
        // load.
        if (!Utils.checkNullEmpty(regKey))
        {
            licenseKey = decodeRegistrationKey(regKey);
            if(licenseKey != null)
            	validateLicenseKey(licenseKey);
        }
    }

    public void setRegistrationInformation(RegistrationInformation info)
    {
        this.registrationInformation = info;

        getConfigService().setValue("companyName", info.getCompanyName(), false);
        getConfigService().setValue("registrationKey", info.getRegistrationKey(), false);

        if (
                !Utils.checkEqualsIgnoreNull(getConfigService().getStringValue("companyName"),
                info.getCompanyName()) ||
                !Utils.checkEqualsIgnoreNull(getConfigService().getStringValue("registrationKey"),
                info.getRegistrationKey()))
        {
            // The config file is backed up before saving only when either value read back from
            // config differs from the supplied one.
            getConfigService().createBackupFile();
            getConfigService().saveConfig();
        }
    }

    private String getEncodedMacAddress()
    {
        String mac = serviceManager.getNetworkService().getMacAddress();
        // A missing MAC is only logged, not raised, and the encoded result still becomes the
        // serial number.
        if (Utils.checkNullEmpty(mac))
        	LogManager.logError("Failed to fetch Mac address of director controller");
        return Utils.encodeBase64(mac);
    }

    /**
     * Checks run in order, and the first mismatch marks the key invalid: company name ignoring
     * case, then product code ignoring case, then an exact match of the key's MAC field against
     * the serial number, which is the Base64 text of the MAC. For example, a key with company
     * "north" registered as "NORTH" passes the first check, but it still fails if its product code
     * is "cui" on a configuration that is not control-UI-only.
     */
    public void validateLicenseKey(LicenseKey licenseKey)
    {
        if (!Utils.checkNullEmpty(licenseKey) && !Utils.checkEqualsIgnoreNullAndCase(
                licenseKey.getCompanyName(),
                registrationInformation.getCompanyName()))
            licenseKey.setValid(false);
        else if(!Utils.checkEqualsIgnoreNullAndCase(licenseKey.getProductCode(), resolveProductCode()))
            licenseKey.setValid(false);
        else if (Utils.checkEquals(licenseKey.getMacAddress(), registrationInformation.getSerialNumber()))
            licenseKey.setValid(true);
        else
            licenseKey.setValid(false);
    }

    @SuppressWarnings("unchecked")
    public static LicenseKey decodeRegistrationKey(String regKey)
    {
        LicenseKey licenseKey = new LicenseKey();

        regKey = regKey.replaceAll("(\\r|\\n|\\t|\\s)", "");
        regKey = regKey.trim();

        Map<String, Object> decryptedData = Utils.decryptRegistrationData(regKey);

		if (decryptedData != null) {
            licenseKey.setMacAddress((String) decryptedData.get("macAddress"));
            licenseKey.setCompanyName((String) decryptedData.get("companyName"));
            licenseKey.setCustomerName((String) decryptedData.get("customerName"));
            licenseKey.setDeviceCount(Utils.getInt(Utils.getString(decryptedData.get("deviceCount"))));
            licenseKey.setMonitorMode(Utils.getBoolean(decryptedData.get("monitoringMode")));
            licenseKey.setTrialMode(Utils.getBoolean(decryptedData.get("trialMode")));
            licenseKey.setProductCode((String) decryptedData.get("productCode"));

			// The tabs entry is read as a nested map of feature name to flag, and each value is
			// converted with Utils.getBoolean.
			Map<String, Object> inputTabs = (Map<String, Object>) decryptedData
					.get("tabs");
			Map<String, Boolean> tabs = new HashMap<String, Boolean>();

			if (inputTabs != null) {
				for (Map.Entry<String, Object> entry : inputTabs.entrySet()) {
					tabs.put(entry.getKey(),
							Utils.getBoolean(entry.getValue()));
				}
			}
			
			// Tabs not listed in the key are enabled by default
			if(!tabs.containsKey("notifications"))
				tabs.put("notifications", true);
			
			if(!tabs.containsKey("permissions"))
				tabs.put("permissions", true);
			
			if(!tabs.containsKey("events"))
				tabs.put("events", true);

            // Only notifications, permissions and events receive defaults. An unlisted videoWall,
            // presenter, globalCache, controlUI or scheduler entry stays absent.
            licenseKey.setAllowedTabs(tabs);
        }

        return licenseKey;
    }

	public RestLicenseDetails updateLicenseKey(
			RestLicenseDetails restLicenseDetails) throws AppException {
		// Rejects any key whose last character is not "="; an empty key makes charAt throw
		// StringIndexOutOfBoundsException before this check completes.
		if (!Utils.checkEqualsIgnoreNullAndCase(
				restLicenseDetails.getRegKey().charAt(
						restLicenseDetails.getRegKey().length() - 1), "="))
			throw new AppException("invalidLicense");

		LicenseKey licenseKey = decodeRegistrationKey(restLicenseDetails
				.getRegKey());
		// Unlike registerLicenseKey, the company name is not replaced, so the key must match the
		// already registered company as well as this MAC and product code.
		validateLicenseKey(licenseKey);

		if (licenseKey.isValid()) {
			// The config, the in-memory key and the registration information are changed only
			// after validation passes, so a rejected key leaves all three untouched.
			serviceManager.getConfigService().setValue("registrationKey",
					restLicenseDetails.getRegKey(), true);
			this.licenseKey = licenseKey;
			registrationInformation.setRegistrationKey(restLicenseDetails
					.getRegKey());
			return getLicenseDetails();
		} else
			throw new AppException("invalidLicense");
	}

	/**
	 * Checks a key without changing any state and never compares company names. Because the
	 * conditions short-circuit, a key that fails to decrypt returns false on the empty company
	 * name before the MAC is trimmed. An empty uid raises emptyKey.
	 */
	public boolean validateKeyWithUniqueKey(String uid) throws AppException {
		if (!Utils.checkNullEmpty(uid)) {
			LicenseKey licenseKey = decodeRegistrationKey(uid);

			return !Utils.checkNullEmpty(licenseKey.getCompanyName())
					&& Utils.checkEquals(licenseKey.getMacAddress().trim(),
							registrationInformation.getSerialNumber().trim())
					&& !Utils.checkNullEmpty(licenseKey.getProductCode())
					&& Utils.checkEquals(licenseKey.getProductCode(),
							resolveProductCode());
		} else
			throw new AppException("emptyKey");
	}

    /**
     * Also runs after each successful register or update, so a newly accepted key that disables a
     * feature clears that feature's data at once.
     */
    public RestLicenseDetails getLicenseDetails()
    {
        return buildLicenseDetails(licenseKey);
    }
    
	/**
	 * Registration fields are always copied, and license fields only when a key is present. Only
	 * tabs explicitly set to false trigger clearing: tabs {scheduler=false} clear scheduler data,
	 * while a key with no scheduler entry leaves it alone.
	 */
	private RestLicenseDetails buildLicenseDetails(LicenseKey licenseKey) {
		RestLicenseDetails restLicenseDetails = new RestLicenseDetails();
		restLicenseDetails.setUniqueId(registrationInformation
				.getSerialNumber());
		restLicenseDetails.setCompanyName(registrationInformation
				.getCompanyName());
		restLicenseDetails.setRegKey(registrationInformation
				.getRegistrationKey());

		if (!Utils.checkNullEmpty(licenseKey)) {
			restLicenseDetails.setDeviceCount(licenseKey.getDeviceCount());
			restLicenseDetails.setMonitorMode(licenseKey.isMonitorMode());
			restLicenseDetails.setValid(licenseKey.isValid());
			restLicenseDetails.setAllowedTabs(licenseKey.getAllowedTabs());

			// Clear stored data of features the license disables
			if(licenseKey.getAllowedTabs().containsKey("scheduler") && !licenseKey.getAllowedTabs().get("scheduler"))
				commonServiceManager.getCommonDirectorDataService().clearExistingData("scheduler");

			if(licenseKey.getAllowedTabs().containsKey("permissions") && !licenseKey.getAllowedTabs().get("permissions"))
				commonServiceManager.getCommonDirectorDataService().clearExistingData("permissions");

			if(licenseKey.getAllowedTabs().containsKey("notifications") && !licenseKey.getAllowedTabs().get("notifications"))
				commonServiceManager.getCommonDirectorDataService().clearExistingData("notifications");

			if(licenseKey.getAllowedTabs().containsKey("events") && !licenseKey.getAllowedTabs().get("events"))
				commonServiceManager.getCommonDirectorDataService().clearExistingData("events");

		}

		if(licenseKey != null && getConfigService().getBooleanValue("dev.codingEnv")){
		}

		return restLicenseDetails;
	}

	/**
	 * Errors come in order: emptyLicenseKey, then emptyCompanyName, then invalidLicense. The
	 * request's company name must equal the key's exactly, with case significant, and its uniqueId
	 * must equal a non-empty serial number. The key's MAC is not compared here.
	 */
	public RestLicenseDetails registerLicenseKey(
			RestLicenseDetails restLicenseDetails) throws AppException {

		if (!Utils.checkNullEmpty(restLicenseDetails.getRegKey())) {

			if (!Utils.checkNullEmpty(restLicenseDetails.getCompanyName())) {

				LicenseKey licenseKey = decodeRegistrationKey(restLicenseDetails.getRegKey());

				if (!Utils.checkNullEmpty(licenseKey.getCompanyName()) &&
					!Utils.checkNullEmpty(licenseKey.getProductCode()) &&
					Utils.checkEquals(licenseKey.getProductCode(), resolveProductCode()) &&
					Utils.checkEquals(restLicenseDetails.getCompanyName(), licenseKey.getCompanyName()) &&
					!Utils.checkNullEmpty(registrationInformation.getSerialNumber()) &&
					Utils.checkEquals(restLicenseDetails.getUniqueId(), registrationInformation.getSerialNumber())) {
					getConfigService().setValue("companyName", restLicenseDetails.getCompanyName(), false);
					getConfigService().setValue("registrationKey", restLicenseDetails.getRegKey(), true);

					// Reloads from config and runs full validation, so a key for another MAC is
					// still stored but comes back with valid set to false instead of raising an
					// error.
					loadRegistrationAndLicense();

					return getLicenseDetails();
				} else
					throw new AppException("invalidLicense");
			} else {
				throw new AppException("emptyCompanyName");
			}
		} else {
			throw new AppException("emptyLicenseKey");
		}
	}
	
	/**
	 * Enabled only when the loaded key's tabs map holds true for videoWall; a missing entry, a
	 * null value or no key counts as disabled.
	 */
	public boolean isVideowallEnabled(){
		if(licenseKey != null && !Utils.checkNullEmpty(licenseKey.getAllowedTabs()))
			return Boolean.TRUE.equals(licenseKey.getAllowedTabs().get("videoWall"));
		else
			return false;
	}
	
	/**
	 * Uses the same rule as isVideowallEnabled, for the presenter entry.
	 */
	public boolean isPresenterEnabled(){
		if(licenseKey != null && !Utils.checkNullEmpty(licenseKey.getAllowedTabs()))
			return Boolean.TRUE.equals(licenseKey.getAllowedTabs().get("presenter"));
		else
			return false;
	}
	
	/**
	 * Uses the same rule as isVideowallEnabled, for the globalCache entry.
	 */
	public boolean isGlobalCacheEnabled(){
		if(licenseKey != null && !Utils.checkNullEmpty(licenseKey.getAllowedTabs()))
			return Boolean.TRUE.equals(licenseKey.getAllowedTabs().get("globalCache"));
		else
			return false;
	}
	
	/**
	 * Uses the same rule as isVideowallEnabled, for the controlUI entry.
	 */
	public boolean isControlUiEnabled(){
		if(licenseKey != null && !Utils.checkNullEmpty(licenseKey.getAllowedTabs()))
			return Boolean.TRUE.equals(licenseKey.getAllowedTabs().get("controlUI"));
		else
			return false;
	}
	
	/**
	 * Decodes a fixed key and prints its fields. validateLicenseKey is never called, so isValid
	 * shows only the initial flag of a new LicenseKey.
	 */
	public static void main(String args[]){
		
		LicenseKey licenseKey = decodeRegistrationKey("SleRyPRgD3xKFfl3t+91htsUOKmNELFQYJnVEJxNCEZpL6ifG5Pd3L2OLvpCoLgaD1ugSS3fvO7LgeVuYgQZLpEW/WoKNAmUTIUH5avcHe5+uE/nPrxbPq/VWsglACTtA4E74QHg+5+Ujvgv3AAqUOFM+td84H7aaNbyzHrSb86ikFrDjLU7hwRHuHi5oXfuMWiMpKbAwVzWkb8E+5FNr3929BrW7jAXrN4v73Sr7ZsEaJl63CSmKemMNbilpzSy8TmfgqbPnahtoEXpGRaH9Z8dvLvwM8SXytvu5odmeop1ZZooIFaUynORzlJdR6VBYwrmh5YBO14z+WgWQAipFslW05Pk8uWc+KJeLjdYi9pRn+GkLUrRA1xhBJZnsMaBAe0z17VlLnIvmexbC53QtdAqs7R8/ISrrnVLaOCL1BUyQO5378y20ZFDSKvJPxumRLCXjjAm+6oHEW9C89EiD8MgoGlzb5103pf+NxOj2qykdv9XDJ088TdFzBvX3qGdHAD7MXpsUQKnA13e2xJi2yD9PEKzucuDUiirILMsY7Khof6k0/OP8QJAJaHmJOkPBbzrToPbXnpZKoNl1Ag3zoe0Jvxju+4hJWXzcBcpjBEk5xVQsEJpsLDFo2vtTLP640FdvGWMi/bp5VedCsHwrHTXDDEudeg0CEHi8DioGXs=");
		
		System.out.println(licenseKey.getMacAddress());
		System.out.println(licenseKey.getAllowedTabs());
		System.out.println(licenseKey.getCustomerName());
		System.out.println(licenseKey.getCompanyName());
		System.out.println(licenseKey.getProductCode());
		System.out.println(licenseKey.isValid());
		
	}
}
