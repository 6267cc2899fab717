/*
 * Keeps a software license in step with a remote licensing REST API and with an offline machine
 * file kept on the local machine. The license key, activation token, custom-hardware-id flag and
 * online flag are stored in java.util.prefs Preferences. Validation takes one of two paths. With a
 * stored offline file it checks the file's Ed25519 signature and decrypts it with the key and a
 * machine id. Otherwise it posts the key and machine fingerprints to the validate-key endpoint,
 * activating the machine or pinging its heartbeat when the reply asks for that, and then spawns a
 * server-side process record. Heartbeat and cache-validation timers, the machine and process
 * records and the expiry date sit in static fields shared by every instance; entitlements and
 * metadata are fetched lazily and drive the support-date and release-version checks.
 */
package com.cyrilia.keygensh;

import com.google.gson.Gson;
import com.cyrilia.keygensh.RestOfflineLicense.Included;
import com.cyrilia.keygensh.RestOfflineLicense.Payload;
import com.cyrilia.keygensh.RestRequestBody.ActivateMachineRequest;
import com.cyrilia.keygensh.RestRequestBody.ActivateMachineRequestData;
import com.cyrilia.keygensh.RestRequestBody.IncrementLicenseUsage;
import com.cyrilia.keygensh.RestRequestBody.IncrementLicenseUsageMeta;
import com.cyrilia.keygensh.RestRequestBody.Origin;
import com.cyrilia.keygensh.RestRequestBody.RelationShip;
import com.cyrilia.keygensh.RestRequestBody.RelationShipData;
import com.cyrilia.keygensh.RestRequestBody.Relationships;
import com.cyrilia.keygensh.RestRequestBody.RequestAttributes;
import com.cyrilia.keygensh.RestValidateKey.Request;
import com.cyrilia.keygensh.RestValidateKey.RequestMeta;
import com.cyrilia.keygensh.RestValidateKey.RequestScope;

import java.lang.management.ManagementFactory;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost every request helper stores its reply in lastResponse, so after any public call the
 * caller can read the most recent error through getLastResponse; methods that catch
 * NoAuthKeyException return an empty response, which callers read as success.
 */
public class ProductLicense {

    /**
     * Metadata key holding a date-time; lookups lowercase both sides, so it matches
     * "supportexpiry" in any letter case from group or license metadata.
     */
    public static final String SUPPORT_DATE_METADATA_KEY = "supportExpiry";
    /**
     * Base name of the numbered preference keys "offline-license.1", "offline-license.2", … that
     * together hold the offline machine file text.
     */
    private static final String OFFLINE_LICENSE_NBPREF_KEY = "offline-license";
    /**
     * Metadata keys starting with this prefix (after lowercasing) become custom variables with the
     * prefix removed, e.g. "TLVARColor" is stored as "tlvarcolor" and read back as variable
     * "color".
     */
    private static final String LICENSE_METADATA_VARIABLE_PREFIX = "tlvar";
    /**
     * 2,678,400 seconds; isValid(String) still accepts an expiry that lies up to this far in the
     * past.
     */
    private static final Long LICENSE_OVERAGE_SECONDS = 60 * 60 * 24 * 31L; // 1 month;
    // Fields for internal management
    private Boolean validLicense = null;
    /**
     * Static, so the flag covers every instance in the JVM.
     */
    private static boolean taskStarted = false;
    /**
     * Static, so at most one heartbeat timer and one validation timer run per JVM whichever
     * instance scheduled them.
     */
    private static HeartBeatTimer heartBeatTimer;
    private static CacheValidationTimer validationTimer;
    private final Preferences preferences;
    private final String productId;
    private final String productCode;
    private final String account;
    private final String publicKey;
    private final String apiURL;
    private String licenseKey;
    private String licenseId;
    private String groupId;
    private String policyId;
    private String groupName;
    private String licenseName;
    private String offlineLicenseFileData;
    /**
     * Holds the last decrypted offline payload keyed by license key, machine id and file text; an
     * all-null cache means a miss and forces a full decode and verification.
     */
    private OfflineLicenseCache offlineLicenseCache = new OfflineLicenseCache(null, null, null, null);
    /**
     * Null means "not yet fetched" and makes fetchEntitlementsAndFeatures query the server or the
     * offline file.
     */
    private List<String> entitlements = null;
    /**
     * Static and shared: written by online validation, offline validation and resetLicenseData,
     * read by the expiry and days-remaining checks.
     */
    private static String expirationDate;
    /**
     * Fingerprint that the server scope returned or that decrypted the offline file;
     * checkValidatingMachine requires it to be among the current machine ids.
     */
    private String validatingMachineUUID = null;
    /**
     * Shared records of the activated machine and spawned process, holding their server ids and
     * next heartbeat times; reset on deactivation.
     */
    private static KeygenMachine machine = new KeygenMachine();
    private static KeygenProcess process = new KeygenProcess();
    /**
     * Compared with the support expiry in isLicenseValidForVersion; a license whose support ended
     * before this instant fails validation.
     */
    private final Instant releaseDate;
    private String licenseStatus;
    /**
     * Starts as an empty response; resetLastResponse can null it, which getLastResponse hides by
     * returning a fresh empty response.
     */
    private RestResponse lastResponse = new RestResponse();
    /**
     * Null means group metadata has not been fetched yet; groupId being null as well triggers a
     * full revalidation first.
     */
    private Map<String, String> licenseGroupMetadata = null;
    private Map<String, String> licenseMetadata = new HashMap<>();
    private boolean useDongle;
    /**
     * When set, requests authenticate with "Bearer <token>" instead of "License <key>".
     */
    private String token;
    /**
     * Set to false when a license file is entered by hand through setLicenseTextNoRequests;
     * persisted as "online-mode-enabled".
     */
    private boolean canGoOnline = true;
    private static ProductLicense current;
    /**
     * Run to end the application; the short constructor supplies System.exit(0).
     */
    private transient Runnable applicationKiller;
    
    /**
     * Returns whichever instance last called set(); null until then.
     */
    public static ProductLicense get() {
        return current;
    }
    
    public void set() {
        current = this;
    }
    
    /**
     * When setting up a new instance, you can override the method in charge of
     * terminating the intance if it neeeds a reboot for example
     */
    public ProductLicense(final Preferences preferences, final String publicKey, final String account, final String apiURL, final String productCode, final String productId, final Instant releaseDate) {
        // Delegates with a killer that exits the JVM with status 0.
        this(preferences, publicKey, account, apiURL, productCode, productId, releaseDate, () -> System.exit(0));
    }
    
    /**
     * Persisted state is loaded right here, so a new instance already holds the stored key, token,
     * flags and any machine-file data before its first call.
     */
    public ProductLicense(final Preferences preferences, final String publicKey, final String account, final String apiURL, final String productCode, final String productId, final Instant releaseDate, final Runnable applicationKiller) {
        this.preferences = preferences;
        this.account = account;
        this.productId = productId;
        this.publicKey = publicKey;
        this.productCode = productCode;
        this.applicationKiller = applicationKiller;
        this.releaseDate = releaseDate;
        this.apiURL = apiURL;
        loadLicense();
    }
    
    public String getGroupId() {
        return groupId;
    }
    
    /**
     * Can make network requests or validate the offline file first, because groupName is filled
     * only as a side effect of fetching group data.
     */
    public String getGroupName() {
        fetchEntitlementsAndFeatures();
        return groupName;
    }
    
    public String getLicenseName() {
        return licenseName;
    }
    
    /**
     * Taken from the shared machine record, which pingMachineHeartBeat updates after each ping.
     */
    private String getNextHeartBeat() {
        return machine.getNextHeartBeat();
    }
    
    public String getProductId() {
        return productId;
    }
    
    public String getProductCode() {
        return productCode;
    }
    
    public String getLicenseId() {
        return licenseId;
    }
    
    protected String getLicenseKey() {
        return licenseKey;
    }
    
    protected Preferences getPreferences() {
        return preferences;
    }
    
    /**
     * Deactivation comes first; if it is refused because other processes run on a valid license,
     * the old key stays in place and the returned response carries the refusal.
     */
    protected RestResponse setLicenseKey(final String licenseKey, final boolean useDongle) {
        final RestResponse result = deactivateMachineSafe();
        if (result.getErrors().isEmpty()) {
            setLicenseKeyNoRequests(licenseKey, useDongle);
        }
        return result;
    }
    
    /**
     * Clears cached license data but persists nothing; saveLicense must follow for the change to
     * survive a restart.
     */
    protected void setLicenseKeyNoRequests(final String licenseKey, final boolean useDongle) {
        resetLicenseData();
        this.useDongle = useDongle;
        this.licenseKey = licenseKey;
    }
    protected Runnable getApplicationKiller() {
        return applicationKiller;
    }
    
    protected boolean isAbleToGoOnline() {
        return canGoOnline;
    }
    
    protected boolean isCustomHardwareIdUsed() {
        return useDongle;
    }
    
    /**
     * A null key is treated as removing the license: the machine is deactivated and all cached and
     * offline data is wiped. Returns true even when the flush fails, which is only logged.
     */
    protected final boolean saveLicense() {
        if (licenseKey != null) {
            preferences.put("license-key", licenseKey);
            // Rewrites the offline chunks from offlineLicenseFileData, or re-stores what is
            // already saved when that field is empty.
            saveOfflineLicense();
        } else {
            preferences.remove("license-key");
            deactivateMachine();
            resetLicenseData();
            deleteOfflineLicense();
        }
        if (token != null) {
            preferences.put("activation-token", token);
        } else {
            preferences.remove("activation-token");
        }
        preferences.putBoolean("custom-hardware-id", useDongle);
        preferences.putBoolean("online-mode-enabled", canGoOnline);
        try {
            preferences.flush();
        } catch (final BackingStoreException ex) {
            Logger.getLogger(ProductLicense.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }
    
    /**
     * Returns true when a license key was stored; the machine-file read may fill further fields on
     * this instance, and its own result is not used here.
     */
    protected final boolean loadLicense() {
        licenseKey = preferences.get("license-key", null);
        useDongle = preferences.getBoolean("custom-hardware-id", false);
        token = preferences.get("activation-token", null);
        canGoOnline = preferences.getBoolean("online-mode-enabled", true);
        // try to read the license data from the machine file
        Utils.readLicenseDataFromMachineFile(this);
        return licenseKey != null;
    }
    
    /**
     * Shows the license dialog only when the license is invalid or close to expiry, and returns
     * the dialog's verdict; otherwise returns true without any user interaction.
     */
    public boolean validateInteractively() {
        if (isUserAttentionRequired()) {
            return LicenseInformationGUI.displayAndValidate(null, true, this);
        }
        return true;
    }
    /**
     * Needs attention when validation fails or fewer than 7 whole days remain; days are rounded
     * up, so 6.2 days counts as 7 (no attention) while 5.5 counts as 6 (attention).
     */
    public boolean isUserAttentionRequired() {
        if (isLicenseValid()) {
            final int licenseActivationDaysRemaining = getLicenseActivationDaysRemaining();
            if (licenseActivationDaysRemaining < 7) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Going offline needs a valid license, online mode, and no other alive process on this
     * machine, because the machine is deactivated and reactivated on the way.
     */
    protected boolean goOffline() {
        // check if the license is activated
        if (!isLicenseValid()) {
            Utils.log(Level.SEVERE, "The license must be activated before going offline!");
            lastResponse = new RestResponse().putError("No activated license", "The license must be activated before going offline!");
            return false;
        }
        // check if alredy offline
        if (isOfflineMode()) {
            Utils.log(Level.WARNING, "Trying to activate offline licensing mode when already in offline mode!");
            return false;
        }
        // check only one process is active
        if (fetchOtherActiveProcessesCount() > 0) {
            Utils.log(Level.INFO, "Only one process must be runnig while activating offline mode!");
            // other processes are running
            lastResponse = new RestResponse().putError("Multiple active processes", "Only one process should be active before going offline, please close other processes.");
            return false;
        }
        // Re-registering the machine with origin USER gives a fresh machine record for the
        // check-out that follows.
        deactivateMachine();
        final RestResponse activationResponse = activateMachine(RestRequestBody.Origin.USER);
        if (activationResponse.getErrors().isEmpty()) {
            // The download fills offlineLicenseFileData, saveLicense writes it into the numbered
            // chunks, and only then does isOfflineMode turn true, so the final check confirms the
            // file was stored and validates it.
            downloadOfflineLicense();
            saveLicense();
            return isOfflineMode() && validateLicense();
        }
        return false;
    }
    
    /**
     * Only a connection error keeps the application offline; any other reply, even an error, drops
     * the offline file and cached data and restarts the timers in online mode.
     */
    protected boolean goOnline() {
        // check if online
        if (!isOfflineMode()) {
            Utils.log(Level.WARNING, "Trying to activate online licensing mode when the mode is online already!");
            return false;
        }
        final RestResponse res = forceHeartBeat();
        if (res.getErrors().stream().filter(e -> "CUSTOM_CONNECTION_ERROR".equals(e.getCode())).findAny().isPresent()) {
            return false;
        } else {
            deleteOfflineLicense();
            resetLicenseData();
            resetHeartBeatTimer();
            return true;
        }
    }
    
    /**
     * The stored offline file is removed so that isOfflineMode is false and the ping really goes
     * to the server, then the file is put back and the timers restarted.
     */
    protected RestResponse forceHeartBeat() {
        destroyHeartBeatTimer();
        final String offlineLicense = readOfflineLicense();
        deleteOfflineLicense();
        final RestResponse res = pingMachineHeartBeat();
        offlineLicenseFileData = offlineLicense;
        saveOfflineLicense();
        resetHeartBeatTimer();
        return res;
    }
    
    /**
     * Never returns null, so callers can read errors without a null check.
     */
    protected RestResponse getLastResponse() {
        if (lastResponse == null) {
            return new RestResponse();
        } else {
            return lastResponse;
        }
    }
    
    protected void resetLastResponse() {
        lastResponse = null;
    }
    
    /**
     * Use with care! Look into the code to understand what is going on!
     *
     * @return
     */
    public boolean isLicenseValid() {
        // After a failed result the cheaper cachedValidation is tried (which for an offline
        // license means a forced offline validation); when the state is null or true a full
        // validateLicense runs, which itself tries the cache before any request.
        if (validLicense != null && !validLicense) {
            validLicense = cachedValidation();
        } else {
            validLicense = validateLicense();
        }
        return validLicense;
    }
    
    /**
     * Non-forced, so a valid cache short-circuits the network validation.
     */
    protected boolean validateLicense() {
        return validateLicense(false);
    }
    
    protected boolean validateLicense(final boolean force) {
        // An online success also needs a live process record; if spawning fails this returns
        // false, and on success entitlements and metadata are loaded right away.
        validLicense = validateLicensePrivate(force);
        if (validLicense) {
            if (!isOfflineMode()) {
                final boolean spawned = spawnProcess();
                if (!spawned) {
                    return false;
                }
            }
            fetchEntitlementsAndFeatures();
        }
        return validLicense;
    }
    
    /**
     * Online this is purely local: expiry within the overage, the matching machine, and unexpired
     * machine and process heartbeats. It can set validLicense to true but never to false.
     */
    protected boolean cachedValidation() {
        if (isOfflineMode()) {
            return validateLicense(true);
        } else {
            // check if expired
            boolean valid = isValid(expirationDate) && machine.isHeartBeatValid(this) && process.isHeartBeatValid(this);
            if (valid) {
                validLicense = true;
            }
            return valid;
        }
    }
    
    private boolean validateLicensePrivate(final boolean force) {
        // The version check comes first, so a license whose support ended before the release date
        // fails before any cache or network use.
        if (!isLicenseValidForVersion()) {
            lastResponse = new RestResponse().putError("License not valid for current version", "The license is not valid the current software version, please install an older version.", "CUSTOM_SHOW_DIALOG_ERROR");
            licenseStatus = "Invalid for current SW version";
            return false;
        }
        // Unless forced, a valid cache avoids both the offline decryption and the server request.
        if (!force && cachedValidation()) {
            return true;
        }
        // the cached license is expired till the next heart beat
        if (isOfflineMode()) {
            Utils.log(Level.INFO, "Validating offline license...");
            final boolean valid = validateOfflineLicense();
            if (!valid) {
                Utils.log(Level.INFO, "Offline license not valid!");
            } else {
                resetHeartBeatTimer();
            }
            return valid;
        }
        // From here on the online path runs: lastResponse and the cached license fields are
        // refreshed from the validate-key reply.
        final RestResponse validationResponse = validateLicenseKeyRequest();
        // if the validation produces an error, then this is a PRODUCT_SCOPE_MISMATCH
        if (validationResponse.getErrors().stream().filter(e -> "PRODUCT_SCOPE_MISMATCH".equals(e.getCode())).findAny().isPresent()) {
            return false;
        }
        if (isValid(validationResponse)) {
            // ping the heartbeat
            if (validationResponse.getData().getAttributes().isRequireHeartbeat()) {
                pingMachineHeartBeat();
            }
            return true;
        }
        
        // isValid(RestResponse) puts CUSTOM_LICENSE_EXPIRED into lastResponse when the server says
        // EXPIRED and the expiry is beyond the overage, so no reactivation is attempted.
        if (lastResponse.getErrors().stream().filter(e -> "CUSTOM_LICENSE_EXPIRED".equals(e.getCode())).findAny().isPresent()) {
            return false;
        }
        // create the machine
        if (validationResponse.getMeta().getCode().matches("NO_MACHINE(S?)|FINGERPRINT_SCOPE_MISMATCH|EXPIRED")) {
            // cleaning if we are doing multiple validiations
            if (fetchOtherActiveProcessesCount() <= 0) {
                deactivateMachine();
            }
            // After a successful activation the heartbeat is started and a second validate-key
            // request decides the result.
            final RestResponse activationResponse = activateMachine(RestRequestBody.Origin.AUTOMATIC);
            if (activationResponse.getErrors().isEmpty()) {
                pingMachineHeartBeat();
                return isValid(validateLicenseKeyRequest());
            } else {
                Utils.log(Level.WARNING, "Could not activate the machine.");
                activationResponse.getErrors().forEach(e -> {
                    Utils.log(Level.WARNING, e.toString());
                });
                // The first error's detail, in proper case, becomes the status text shown to the
                // user.
                if (!activationResponse.getErrors().isEmpty()) {
                    licenseStatus = Utils.toProperCase(activationResponse.getErrors().get(0).getDetail());
                }
            }
        }
        // start HeartBeat logic
        if (validationResponse.getMeta().getCode().matches("HEARTBEAT_NOT_STARTED|HEARTBEAT_DEAD")) {
            pingMachineHeartBeat();
            return isValid(validateLicenseKeyRequest());
        }
        return false;
    }
    
    /**
     * Example: an expiry 10 days ago gives about -864,000 seconds, which is above -2,678,400, so
     * the date passes and the result depends on the machine check.
     */
    private boolean isValid(final String expirationDate) {
        // add a overage to the validation to avoid problems because of changing timezones
        return Utils.getSecondsTill(expirationDate) > (0 - LICENSE_OVERAGE_SECONDS) && checkValidatingMachine();
    }
    
    /**
     * Starts by setting the status to "Invalid" and then overwrites it on the outcomes that set
     * one. A reply with code EXPIRED still counts as valid while the expiry is within the overage,
     * e.g. 3 days ago; 40 days ago it fails with the expired error.
     */
    private boolean isValid(final RestResponse response) {
        licenseStatus = "Invalid";
        // A reply with no machine or a fingerprint mismatch clears the shared expiry date so the
        // cached validation fails too.
        if (response.getMeta().getCode().matches("NO_MACHINE(S?)|FINGERPRINT_SCOPE.*")) {
            expirationDate = null;
            return false;
        }
        final String expiry = response.getData().getAttributes().getExpiry();
        final String statusCode = response.getMeta().getCode();
        final boolean valid = (isValid(expiry) && "EXPIRED".equals(statusCode)) || response.getMeta().isValid();
        if (!valid) {
            if ("EXPIRED".equals(statusCode)) {
                licenseStatus = Utils.toProperCase(response.getData().getAttributes().getStatus());
                lastResponse = new RestResponse().putError("Expired", "The license has expired.", "CUSTOM_LICENSE_EXPIRED");
            }
            return false;
        } else if (response.getErrors().stream().filter(e -> "PRODUCT_SCOPE_MISMATCH".equals(e.getCode())).findAny().isPresent() || !response.getData().getRelationships().getProduct().getData().getId().equals(productId)) {
            lastResponse = new RestResponse().putError("Product missmatch", "The license is linked to another product.", "CUSTOM_PRODUCT_MISSMATCH");
            expirationDate = null;
            return false;
        }
        if (!response.getErrors().isEmpty()) {
            expirationDate = null;
            return false;
        }
        licenseStatus = Utils.toProperCase(response.getData().getAttributes().getStatus());
        // Even a server-approved license fails if the fingerprint the server matched is not among
        // this machine's current ids.
        return checkValidatingMachine();
    }
    
    /**
     * Checks if the validating Machine is in the list of the machine Ids
     *
     * @return
     */
    private boolean checkValidatingMachine() {
        // Returns false when the machine ids cannot be read, in addition to the case where
        // validatingMachineUUID is absent from them.
        try {
            final List<String> machineIds = getMachineIds();
            if (!machineIds.contains(validatingMachineUUID)) {
                return false;
            } else {
                return true;
            }
        } catch (final NoMachineIdException ex) {
            Utils.log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    /**
     * On success the shared process record takes the server's next heartbeat time; on any error it
     * is cleared, so process.isHeartBeatValid fails until a new spawn or ping.
     */
    protected RestResponse pingProcessHeartBeat() {
        if (isOfflineMode()) {
            // no ping in offline mode
            return new RestResponse();
        }
        final RestResponse result = pingProcessHeartBeatRequest();
        if (result.getErrors().isEmpty()) {
            process.setNextHeartBeat(result.getData().getAttributes().getNextHeartbeat());
        } else {
            process.setNextHeartBeat(null);
        }
        lastResponse = result;
        return result;
    }
    
    /**
     * Connection failures come back as a CUSTOM_CONNECTION_ERROR response; a missing key or token
     * gives an empty response with no errors.
     */
    private RestResponse pingProcessHeartBeatRequest() {
        HttpResponse<RestResponse> res;
        try {
            res = Unirest.post(apiURL + "/v1/accounts/{ACCOUNT}/processes/{PROCESS}/actions/ping")
                    .routeParam("ACCOUNT", account)
                    .routeParam("PROCESS", process.getId())
                    .header("Authorization", getAuthData())
                    .header("Accept", "application/vnd.api+json")
                    .asObject(RestResponse.class);
        } catch (final UnirestException ex) {
            Utils.log(Level.WARNING, "Connection error while pinging heart beat.");
            return new RestResponse().putError("Connection error", "Connection error while pinging heart beat.", "CUSTOM_CONNECTION_ERROR");
        } catch (final NoAuthKeyException ex) {
            return new RestResponse();
        }
        return res.getBody();
    }
    
    /**
     * Offline, nothing is sent but the timers can still be restarted so scheduled checks keep
     * running.
     */
    protected RestResponse pingMachineHeartBeat(final boolean resetTimer) {
        if (isOfflineMode()) {
            // no ping in offline mode
            if (resetTimer) {
                resetHeartBeatTimer();
            }
            return new RestResponse();
        }
        // As for processes, the shared machine record gets the next heartbeat time on success and
        // null on error.
        final RestResponse result = pingMachineHeartBeatRequest(resetTimer);
        if (result.getErrors().isEmpty()) {
            machine.setNextHeartBeat(result.getData().getAttributes().getNextHeartbeat());
        } else {
            machine.setNextHeartBeat(null);
        }
        lastResponse = result;
        return result;
    }
    
    /**
     * The machine is addressed by the first local machine id as its path parameter.
     */
    private RestResponse pingMachineHeartBeatRequest(final boolean resetTimer) {
        HttpResponse<RestResponse> res;
        try {
            res = Unirest.post(apiURL + "/v1/accounts/{ACCOUNT}/machines/{MACHINE}/actions/ping-heartbeat")
                    .routeParam("ACCOUNT", account)
                    .routeParam("MACHINE", getFirstMachineId())
                    .header("Authorization", getAuthData())
                    .header("Accept", "application/vnd.api+json")
                    .asObject(RestResponse.class);
        } catch (final UnirestException ex) {
            Utils.log(Level.WARNING, "Connection error while pinging heart beat.");
            return new RestResponse().putError("Connection error", "Connection error while pinging heart beat.", "CUSTOM_CONNECTION_ERROR");
        } catch (final NoMachineIdException ex) {
            // getMachineIds has just put the CUSTOM_MACHINEID_NOT_FOUND error into lastResponse,
            // so that error is what the caller receives.
            return lastResponse;
        } catch (final NoAuthKeyException ex) {
            return new RestResponse();
        }
        // Timers restart only after the server answered; on a connection error the old schedule is
        // left as it was.
        if (resetTimer) {
            // reset the heartbeat after the ping
            resetHeartBeatTimer();
        }
        return res.getBody();
    }
    
    /**
     * The usual form: ping and restart the timers.
     */
    protected RestResponse pingMachineHeartBeat() {
        return pingMachineHeartBeat(true);
    }
    
    /**
     * Destroying first keeps a single heartbeat timer alive; the validation timer is rebuilt
     * alongside it.
     */
    private void resetHeartBeatTimer() {
        destroyHeartBeatTimer();
        heartBeatTimer = new HeartBeatTimer(this);
        heartBeatTimer.scheduleTimer();
        resetValidationTimer();
    }
    
    /**
     * Creates and schedules a fresh validation timer; stopping the previous one happens through
     * destroyHeartBeatTimer.
     */
    private void resetValidationTimer() {
        validationTimer = new CacheValidationTimer(this);
        validationTimer.scheduleTimer();
    }
    
    /**
     * The validation timer is stopped only when a heartbeat timer existed.
     */
    private void destroyHeartBeatTimer() {
        if (heartBeatTimer == null) {
            return;
        }
        heartBeatTimer.destroyTimer();
        heartBeatTimer = null;
        destroyValidationTimer();
    }
    
    private void destroyValidationTimer() {
        if (validationTimer == null) {
            return;
        }
        validationTimer.destroyTimer();
        validationTimer = null;
    }
    
    /**
     * Reads the preferences on every call: any non-empty stored chunk text means offline mode.
     */
    protected boolean isOfflineMode() {
        return !readOfflineLicense().isEmpty();
    }
    
    /**
     * Values absent from the reply keep their previous values through the OrDefault getters, so a
     * connection-error response does not wipe known data.
     */
    private RestResponse validateLicenseKeyRequest() {
        final RestResponse res = sendValidateLicenseKeyRequest();
        lastResponse = res;
        expirationDate = res.getData().getAttributes().getExpiryOrDefault(expirationDate);
        if (!res.getMeta().getScope().getFingerprints().isEmpty()) {
            // The first fingerprint in the reply's scope becomes the machine id that later checks
            // compare against.
            validatingMachineUUID = res.getMeta().getScope().getFingerprints().get(0);
        }
        licenseMetadata = res.getData().getAttributes().getMetadataOrDefault(licenseMetadata);
        licenseName = res.getData().getAttributes().getNameOrDefault(licenseName);
        // isValid may itself replace lastResponse with a custom error, such as the expired or
        // product-mismatch one.
        if (isValid(res)) {
            licenseStatus = Utils.toProperCase(res.getData().getAttributes().getStatus());
        } else if (!res.getErrors().isEmpty()) {
            licenseStatus = Utils.toProperCase(res.getErrors().get(0).getDetail());
        }
        licenseId = res.getData().getIdOrDefault(licenseId);
        groupId = res.getData().getRelationships().getGroup().getData().getIdOrDefault(groupId);
        policyId = res.getData().getRelationships().getPolicy().getData().getIdOrDefault(policyId);
        return res;
    }
    
    /**
     * The body carries the key, a random nonce in 0 to 999,999,999, every local machine id as
     * fingerprints, and the product id as scope.
     */
    private RestResponse sendValidateLicenseKeyRequest() {
        Request request;
        try {
            request = new Request().withMeta(new RequestMeta()
                    .withKey(licenseKey)
                    .withNonce(((int) (Math.random() * 1000000000)))
                    .withScope(new RequestScope()
                            .addFingerprints(getMachineIds())
                            .withProduct(productId)));
        } catch (final NoMachineIdException ex) {
            // getMachineIds has already stored the machine-id error in lastResponse.
            return lastResponse;
        }
        HttpResponse<RestResponse> res;
        try {
            res = Unirest.post(apiURL + "/v1/accounts/{ACCOUNT}/licenses/actions/validate-key")
                    .routeParam("ACCOUNT", account)
                    .header("Authorization", getAuthData())
                    .header("Content-Type", "application/vnd.api+json")
                    .header("Accept", "application/vnd.api+json")
                    .body(request)
                    .asObject(RestResponse.class);
        } catch (final UnirestException ex) {
            Utils.log(Level.WARNING, "Connection error while validating the license.");
            return new RestResponse().putError("Connection error", "Connection error while validating the license", "CUSTOM_CONNECTION_ERROR");
        } catch (final NoAuthKeyException ex) {
            return new RestResponse();
        }
        // The server reports a product mismatch only in meta; copying it into the error list lets
        // callers detect it with their error-code filters.
        if ("PRODUCT_SCOPE_MISMATCH".equals(res.getBody().getMeta().getCode())) {
            res.getBody().putError(res.getBody().getMeta().getDetail(), res.getBody().getMeta().getDetail(), res.getBody().getMeta().getCode());
        }
        return res.getBody();
    }
    
    /**
     * Fetches up to 100 entitlements; a connection failure or missing credentials gives an empty
     * response, which leaves the list empty.
     */
    private RestEntitlementsResponse sendEntitlementsRequest() {
        HttpResponse<RestEntitlementsResponse> res;
        try {
            res = Unirest.get(apiURL + "/v1/accounts/{ACCOUNT}/licenses/{LICENSEID}/entitlements")
                    .routeParam("ACCOUNT", account)
                    .routeParam("LICENSEID", licenseId)
                    .header("Authorization", getAuthData())
                    .header("Accept", "application/vnd.api+json")
                    .queryString("limit", 100).asObject(RestEntitlementsResponse.class);
        } catch (final UnirestException ex) {
            Utils.log(Level.WARNING, "Connection error while fetching entitlements.");
            return new RestEntitlementsResponse();
        } catch (final NoAuthKeyException ex) {
            return new RestEntitlementsResponse();
        }
        return res.getBody();
    }
    
    /**
     * A null body is replaced with an empty response so callers can read its data without a null
     * check.
     */
    private RestResponse sendGroupInfoRequest(final String groupId) {
        HttpResponse<RestResponse> response;
        try {
            response = Unirest.get(apiURL + "/v1/accounts/{ACCOUNT}/groups/{GROUP}")
                    .routeParam("ACCOUNT", account)
                    .routeParam("GROUP", groupId)
                    .header("Authorization", getAuthData())
                    .header("Accept", "application/vnd.api+json")
                    .asObject(RestResponse.class);
        } catch (final UnirestException ex) {
            Utils.log(Level.WARNING, "Connection error while fetching group info.");
            return new RestResponse();
        } catch (final NoAuthKeyException ex) {
            return new RestResponse();
        }
        if (response.getBody() == null) {
            return new RestResponse();
        }
        return response.getBody();
    }
    
    /**
     * Uses validatingMachineUUID as the machine path parameter and stores the id from the reply in
     * the shared machine record.
     */
    private RestResponse fetchMachineInfo() {
        final RestResponse resp = sendMachineInfoRequest();
        machine.setId(resp.getData().getId());
        lastResponse = resp;
        return resp;
    }
    
    private RestResponse sendMachineInfoRequest() {
        HttpResponse<RestResponse> response;
        try {
            response = Unirest.get(apiURL + "/v1/accounts/{ACCOUNT}/machines/{MACHINE}")
                    .routeParam("ACCOUNT", account)
                    .routeParam("MACHINE", validatingMachineUUID)
                    .header("Authorization", getAuthData())
                    .header("Accept", "application/vnd.api+json")
                    .asObject(RestResponse.class);
        } catch (final UnirestException ex) {
            Utils.log(Level.WARNING, "Connection error while fetching entitlements.");
            return new RestResponse();
        } catch (final NoAuthKeyException ex) {
            return new RestResponse();
        }
        if (response.getBody() == null) {
            return new RestResponse();
        }
        return response.getBody();
    }
    
    /**
     * The machine id is updated only when the reply carries one, so a failed activation keeps the
     * earlier id.
     */
    private RestResponse activateMachine(final Origin origin) {
        final RestResponse result = activateMachineRequest(origin);
        if (result.getData().getId() != null) {
            machine.setId(result.getData().getId());
        }
        lastResponse = result;
        return result;
    }
    
    /**
     * Registers the first machine id as the fingerprint with OS name, host name, public IP and
     * user home name, tagged with the origin, and links it to the current license id.
     */
    private RestResponse activateMachineRequest(final Origin origin) {
        ActivateMachineRequest request;
        try {
            request = new ActivateMachineRequest()
                    .withData(new ActivateMachineRequestData()
                            .withType("machines")
                            .withAttributes(new RequestAttributes()
                                    .withFingerprint(getFirstMachineId())
                                    .withPlatform(System.getProperty("os.name", "undefined"))
                                    .withHostName(Utils.getHostName())
                                    .withIpAddress(Utils.getPublicIp())
                                    .withName(Utils.getUserHomeName())
                                    .withMetadata("origin", origin.name())
                            )
                            .withRelationships(new Relationships()
                                    .withLicense(new RelationShip()
                                            .withData(new RelationShipData()
                                                    .withType("licenses")
                                                    .withId(licenseId)
                                            )
                                    )
                            )
                    );
        } catch (final NoMachineIdException ex) {
            return lastResponse;
        }
        HttpResponse<RestResponse> res;
        try {
            res = Unirest.post(apiURL + "/v1/accounts/{ACCOUNT}/machines")
                    .routeParam("ACCOUNT", account)
                    .header("Authorization", getAuthData())
                    .header("Content-Type", "application/vnd.api+json")
                    .header("Accept", "application/vnd.api+json")
                    .body(request)
                    .asObject(RestResponse.class);
        } catch (final UnirestException ex) {
            Utils.log(Level.SEVERE, "Connection error while activating the machine.");
            // Unlike most helpers, a connection failure here returns an empty response with no
            // error, so activateMachine's caller sees no errors.
            return new RestResponse();
        } catch (final NoAuthKeyException ex) {
            return new RestResponse();
        }
        return res.getBody();
    }
    
    /**
     * Lists processes of this machine; resolving the machine id may first fetch the machine
     * record.
     */
    private RestResponseDataArray sendProcessInfoRequest() {
        HttpResponse<RestResponseDataArray> response;
        try {
            response = Unirest.get(apiURL + "/v1/accounts/{ACCOUNT}/processes?machine={MACHINE}")
                    .routeParam("ACCOUNT", account)
                    .routeParam("MACHINE", resolveKeygenMachineId())
                    .header("Authorization", getAuthData())
                    .header("Accept", "application/vnd.api+json")
                    .asObject(RestResponseDataArray.class);
        } catch (final UnirestException ex) {
            Utils.log(Level.WARNING, "Connection error while fetching entitlements.");
            return new RestResponseDataArray();
        } catch (final NoAuthKeyException ex) {
            return new RestResponseDataArray();
        }
        return response.getBody();
    }
    
    /**
     * Deactivates the machine unless other processes are running while the
     * license is valid
     *
     * @return
     */
    private RestResponse deactivateMachineSafe() {
        // isLicenseValid runs only when other processes are alive, and it may itself issue
        // validation requests before the decision.
        if (fetchOtherActiveProcessesCount() > 0 && isLicenseValid()) {
            return new RestResponse().putError("Machine deactivation", "Operation aborted because other processes are running, please stop other processes before continuing.");
        } else {
            deactivateMachine();
            return new RestResponse();
        }
    }
    
    /**
     * Counts ALIVE process records other than this instance's process; when the shared process has
     * no id, every alive process is counted.
     */
    private int fetchOtherActiveProcessesCount() {
        final RestResponseDataArray info = sendProcessInfoRequest();
        final int aliveProcesses = (int) info.getData()
                .stream()
                .filter(p -> "processes".equals(p.getType()))
                .filter(p -> "ALIVE".equals(p.getAttributes().getStatus()))
                .filter(p -> !p.getId().equals(process.getId()))
                .count();
        return aliveProcesses;
    }
    
    /**
     * The local machine and process records are reset on success and also when the request
     * returned null; a failed deactivation keeps them.
     */
    private RestResponse deactivateMachine() {
        RestResponse result = deactivateMachineRequest();
        if (result == null || result.getErrors().isEmpty()) {
            machine.reset();
            process.reset();
        }
        if (result == null) {
            result = new RestResponse();
        }
        lastResponse = result;
        return result;
    }
    
    /**
     * The offline file is deleted before the request, so it is gone even if the server call fails
     * or the machine id cannot be read.
     */
    private RestResponse deactivateMachineRequest() {
        RestResponse result = new RestResponse();
        deleteOfflineLicense();
        try {
            final HttpResponse<RestResponse> deactivate = Unirest.delete(apiURL + "/v1/accounts/{ACCOUNT}/machines/{MACHINE}")
                    .routeParam("ACCOUNT", account)
                    .routeParam("MACHINE", getFirstMachineId())
                    .header("Authorization", getAuthData())
                    .header("Accept", "application/vnd.api+json")
                    .asObject(RestResponse.class);
            result = deactivate.getBody();
        } catch (final UnirestException ex) {
            Utils.log(Level.SEVERE, "Connection error while deactivating the machine.");
        } catch (final NoMachineIdException ex) {
            return lastResponse;
        } catch (final NoAuthKeyException ex) {
            return new RestResponse();
        }
        return result;
    }
    
    /**
     * Deletes the shared process record on the server; lastResponse keeps the outcome.
     */
    private RestResponse killProcess() {
        final RestResponse res = killProcessRequest();
        lastResponse = res;
        return res;
    }
    
    private RestResponse killProcessRequest() {
        HttpResponse<RestResponse> res;
        try {
            res = Unirest.delete(apiURL + "/v1/accounts/{ACCOUNT}/processes/{PROCESS}")
                    .routeParam("ACCOUNT", account)
                    .routeParam("PROCESS", process.getId())
                    .header("Authorization", getAuthData())
                    .header("Content-Type", "application/vnd.api+json")
                    .header("Accept", "application/vnd.api+json")
                    .asObject(RestResponse.class);
        } catch (final UnirestException ex) {
            Utils.log(Level.SEVERE, "Connection error while killing the process.");
            return new RestResponse().putError("Connection error", "Connection error while killing a process", "CUSTOM_CONNECTION_ERROR");
        } catch (final NoAuthKeyException ex) {
            return new RestResponse();
        }
        return res.getBody();
    }
    
    /**
     * The server id is looked up only when the shared machine record has none.
     */
    private String resolveKeygenMachineId() {
        if (machine.getId() == null) {
            fetchMachineInfo();
        }
        return machine.getId();
    }
    
    /**
     * An existing process with a valid heartbeat is reused; otherwise a new one is spawned and
     * replaces the shared process record.
     */
    private boolean spawnProcess() {
        if (process.isHeartBeatValid(this)) {
            return true;
        }
        final RestResponse response = spawnProcessRequest();
        if (response.getErrors().isEmpty()) {
            process = new KeygenProcess(response);
            return true;
        } else {
            lastResponse = response;
            return false;
        }
    }
    
    /**
     * The pid is the runtime MXBean name, and the group id, group name and policy id known at this
     * point travel as metadata.
     */
    private RestResponse spawnProcessRequest() {
        final ActivateMachineRequest request = new ActivateMachineRequest()
                .withData(new ActivateMachineRequestData()
                        .withType("processes")
                        .withAttributes(new RequestAttributes()
                                .withPid(ManagementFactory.getRuntimeMXBean().getName())
                                .withMetadata("groupId", groupId)
                                .withMetadata("groupName", groupName)
                                .withMetadata("policyId", policyId)
                        )
                        .withRelationships(new Relationships()
                                .withMachine(new RelationShip()
                                        .withData(new RelationShipData()
                                                .withType("machines")
                                                .withId(resolveKeygenMachineId())))));
        HttpResponse<RestResponse> res;
        try {
            res = Unirest.post(apiURL + "/v1/accounts/{ACCOUNT}/processes")
                    .routeParam("ACCOUNT", account)
                    .header("Authorization", getAuthData())
                    .header("Content-Type", "application/vnd.api+json")
                    .header("Accept", "application/vnd.api+json")
                    .body(request)
                    .asObject(RestResponse.class);
        } catch (final UnirestException ex) {
            Utils.log(Level.SEVERE, "Connection error while spawning a process.");
            return new RestResponse().putError("Connection error", "Connection error while spawning a process", "CUSTOM_CONNECTION_ERROR");
        } catch (final NoAuthKeyException ex) {
            return new RestResponse();
        }
        return res.getBody();
    }
    
    private RestResponse downloadOfflineLicense() {
        // 31,556,952 seconds is 365.2425 days, the average Gregorian year.
        return downloadOfflineLicense(31556952L); // 1 year
    }
    
    /**
     * A null duration is refused locally with an error instead of building a request.
     */
    private RestResponse downloadOfflineLicense(final Long duration) {
        RestResponse result;
        if (duration == null) {
            result = new RestResponse().putError("Duration not specified", "Offline check-out duration was not specified");
        } else {
            result = downloadOfflineLicenseRequest(duration);
        }
        lastResponse = result;
        return result;
    }
    
    /**
     * Asks for an encrypted machine file of the given lifetime that includes the group and the
     * license entitlements.
     */
    private RestResponse downloadOfflineLicenseRequest(final Long duration) {
        HttpResponse<RestResponse> res;
        try {
            res = Unirest.post(apiURL + "/v1/accounts/{ACCOUNT}/machines/{MACHINE}/actions/check-out?encrypt=1&ttl={TTL}&include=group,license.entitlements")
                    .routeParam("ACCOUNT", account)
                    .routeParam("MACHINE", getFirstMachineId())
                    .routeParam("TTL", duration.toString())
                    .header("Authorization", getAuthData())
                    .header("Accept", "application/vnd.api+json")
                    .asObject(RestResponse.class);
            if (!res.getBody().getErrors().isEmpty()) {
                Utils.log(Level.WARNING, "The following errors occured while downloading the license:");
                res.getBody().getErrors().forEach(e -> {
                    Utils.log(Level.WARNING, e.toString());
                });
                // NOT_FOUND is taken to mean the machine is not registered: the offline file is
                // dropped, the user is told online mode is active, and the license dialog opens.
                if (res.getBody().getErrors().stream().filter(e -> "NOT_FOUND".equals(e.getCode())).findAny().isPresent()) {
                    deleteOfflineLicense();
                    JOptionPane.showMessageDialog(LicenseInformationGUI.get(), "Online licensing mode was activated, you can go offline again by clicking the \"Go offline\" button.", "Online mode activated", JOptionPane.INFORMATION_MESSAGE);
                    LicenseInformationGUI.displayAndValidate(null, true, this);
                }
                return res.getBody();
            }
        } catch (final UnirestException ex) {
            Utils.log(Level.SEVERE, "Connection error while downloading offline license.");
            return new RestResponse().putError("Connection error", "Connection error while downloading offline license", "CUSTOM_CONNECTION_ERROR");
        } catch (final NoMachineIdException ex) {
            return lastResponse;
        } catch (final NoAuthKeyException ex) {
            return new RestResponse();
        }
        // Only held in memory here; saveLicense or saveOfflineLicense must run to store it.
        offlineLicenseFileData = res.getBody().getData().getAttributes().getCertificate();
        return res.getBody();
    }
    
    /**
     * The text is captured before deleteOfflineLicense clears both the field and the stored
     * chunks. An empty string ends up as an empty ".1" entry, which reads back as empty, so
     * isOfflineMode stays false.
     */
    private void saveOfflineLicense() {
        String licenseData = offlineLicenseFileData;
        if (licenseData == null || licenseData.isEmpty()) {
            licenseData = readOfflineLicense();
        }
        // delete the current data
        deleteOfflineLicense();
        offlineLicenseFileData = licenseData;
        if (licenseData == null) {
            return;
        }
        final int size = licenseData.length();
        try {
            // Splits into chunks of Preferences.MAX_VALUE_LENGTH (8,192) characters: 20,000
            // characters become ".1" with 0–8,191, ".2" with 8,192–16,383 and ".3" with
            // 16,384–19,999.
            if (size > Preferences.MAX_VALUE_LENGTH) {
                int idx, count;
                for (idx = 0, count = 1; idx < size; count++) {
                    if ((size - idx) > Preferences.MAX_VALUE_LENGTH) {
                        preferences.put(OFFLINE_LICENSE_NBPREF_KEY + "." + count, licenseData.substring(idx, idx + Preferences.MAX_VALUE_LENGTH));
                        idx += Preferences.MAX_VALUE_LENGTH;
                    } else {
                        preferences.put(OFFLINE_LICENSE_NBPREF_KEY + "." + count, licenseData.substring(idx));
                        idx = size;
                    }
                }
            } else {
                preferences.put(OFFLINE_LICENSE_NBPREF_KEY + ".1", licenseData);
            }
        } catch (final IllegalArgumentException ex) {
            Utils.log(Level.SEVERE, "Could not save offline license file", ex);
        }
        try {
            preferences.flush();
        } catch (final BackingStoreException ex) {
            Logger.getLogger(ProductLicense.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Concatenates ".1", ".2", … until the first missing key; returns an empty string, never null,
     * when nothing is stored.
     */
    private String readOfflineLicense() {
        String licenseData = "";
        for (int count = 1;; count++) {
            if (preferences.get(OFFLINE_LICENSE_NBPREF_KEY + "." + count, null) != null) {
                licenseData += preferences.get(OFFLINE_LICENSE_NBPREF_KEY + "." + count, null);
            } else {
                break;
            }
        }
        return licenseData;
    }
    
    /**
     * Removes chunk keys 1 to 80, i.e. files of up to 655,360 characters, and empties the
     * decryption cache so no stale payload remains.
     */
    private void deleteOfflineLicense() {
        offlineLicenseFileData = null;
        for (int i = 1; i < 81; i++) {
            preferences.remove(OFFLINE_LICENSE_NBPREF_KEY + "." + i);
        }
        offlineLicenseCache = new OfflineLicenseCache(null, null, null, null);
    }
    
    /**
     * The key, hardware-id flag, group name, policy id, license name and validating machine id are
     * kept; canGoOnline goes back to true.
     */
    private void resetLicenseData() {
        licenseId = null;
        groupId = null;
        offlineLicenseFileData = null;
        entitlements = null;
        licenseGroupMetadata = null;
        expirationDate = null;
        licenseStatus = null;
        licenseMetadata = new HashMap<>();
        token = null;
        offlineLicenseCache = new OfflineLicenseCache(null, null, null, null);
        canGoOnline = true;
    }
    
    /**
     * The token wins over the key: with both set the header is "Bearer <token>"; with neither,
     * NoAuthKeyException makes the request helpers return empty responses.
     */
    private String getAuthData() throws NoAuthKeyException {
        String prefix = "License " + licenseKey;
        if (token != null) {
            prefix = "Bearer " + token;
        }
        if (licenseKey != null || token != null) {
            return prefix;
        } else {
            throw new NoAuthKeyException("Missing authentication key");
        }
    }
    
    /**
     * Set after a successful refresh of the offline file, so the refresh in
     * tryUpdatingOfflineLicenseOnce runs at most once per instance.
     */
    boolean successfullyUpdatedOfflineLicense = false;
    
    /**
     * Tries once to update the offline license file with a freshly downloaded
     * one
     */
    protected void tryUpdatingOfflineLicenseOnce() {
        // only in offline mode, when no machine file was read
        // and no update has succeeded yet
        if (isOfflineMode()
                && !Utils.readLicenseDataFromMachineFile(this)
                && !successfullyUpdatedOfflineLicense            ) {
            // Runs only offline, without a machine file read and without an earlier success;
            // lastResponse is saved and restored so the background refresh does not change what
            // the user sees. A connection error changes nothing, success stores the new file, and
            // any other error switches to online mode.
            final RestResponse oldLastResponse = lastResponse;
            final RestResponse downloadResponse = downloadOfflineLicense();
            if (!downloadResponse.getErrors().stream().filter(e -> "CUSTOM_CONNECTION_ERROR".equals(e.getCode())).findAny().isPresent()) {
                if (downloadResponse.getErrors().isEmpty()) {
                    successfullyUpdatedOfflineLicense = true;
                    saveLicense();
                } else {
                    // go online
                    goOnline();
                }
            }
            lastResponse = oldLastResponse;
        }
    }
    
    /**
     * A failed check also clears the status and entitlements so the UI and hasEntitlement stop
     * reporting them.
     */
    private boolean validateOfflineLicense() {
        final boolean valid = validateOfflineLicensePrivate();
        validLicense = valid;
        if (!valid) {
            licenseStatus = null;
            entitlements = null;
        }
        return valid;
    }
    
    /**
     * Entitlements restart as an empty list, so only the file's own entitlements count after this
     * call.
     */
    private boolean validateOfflineLicensePrivate() {
        lastResponse = new RestResponse();
        entitlements = new ArrayList<>();
        final String licenseFileData = readOfflineLicense();
        if (licenseFileData == null || licenseFileData.isEmpty()) {
            return false;
        }
        String encryptedData = null;
        // A cache hit for the same key, machine and file text skips decoding, signature check and
        // decryption.
        final Payload cachedLicense = offlineLicenseCache.getOfflineCachedLicense(getLicenseKey(), validatingMachineUUID, licenseFileData);
        boolean ok;
        if (cachedLicense == null) {
            // Removes the BEGIN/END MACHINE FILE lines and all newlines, leaving only the Base64
            // body.
            final String encodedPayload = licenseFileData.replaceAll("^-+BEGIN MACHINE FILE-+\\n*|\\n|-+END MACHINE FILE-+\\n*$", "");
            final byte[] payloadBytes;
            try {
                payloadBytes = Base64.getDecoder().decode(encodedPayload);
            } catch (final IllegalArgumentException e) {
                Utils.log(Level.INFO, "Failed to parse license file!", e);
                return false;
            }
            // The decoded JSON carries the encrypted payload "enc", the signature "sig" and the
            // algorithm name "alg".
            final String payload = new String(payloadBytes);
            String encodedSignature;
            String algorithm;
            try {
                JSONObject attrs = new JSONObject(payload);
                encryptedData = (String) attrs.get("enc");
                encodedSignature = (String) attrs.get("sig");
                algorithm = (String) attrs.get("alg");
            } catch (final JSONException e) {
                Utils.log(Level.INFO, "Failed to parse license file!", e);
                return false;
            }
            // Only this algorithm is accepted; any other name fails validation.
            if (!algorithm.equals("aes-256-gcm+ed25519")) {
                Utils.log(Level.SEVERE, "Unsupported cypher algorithm: {0}", algorithm);
                return false;
            }
            final byte[] signatureBytes = Base64.getDecoder().decode(encodedSignature);
            // The signed message is "machine/" followed by the encrypted text, checked against the
            // hex-encoded Ed25519 public key given to the constructor.
            final String signingData = String.format("machine/%s", encryptedData);
            // verify the authenticity of the license file
            final byte[] signingDataBytes = signingData.getBytes();
            final byte[] publicKeyBytes = Hex.decode(publicKey);
            final Ed25519PublicKeyParameters verifierParams = new Ed25519PublicKeyParameters(publicKeyBytes, 0);
            final Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, verifierParams);
            verifier.update(signingDataBytes, 0, signingDataBytes.length);
            ok = verifier.verifySignature(signatureBytes);
        } else {
            ok = true;
        }
        if (ok) {
            Utils.log(Level.INFO, "License file signature is valid!");
            String plaintext = "";
            final List<String> machineIdList;
            try {
                machineIdList = getMachineIds();
            } catch (final NoMachineIdException ex) {
                return false;
            }
            final Payload offlineLicense;
            if (cachedLicense == null) {
                // rotate between machine Ids;
                for (final String machineId : machineIdList) {
                    try {
                        plaintext = Utils.decryptOfflineLicense(licenseKey, machineId, encryptedData);
                        validatingMachineUUID = machineId;
                        break;
                    } catch (final IllegalArgumentException | IllegalStateException | DataLengthException | InvalidCipherTextException | NoSuchAlgorithmException e) {
                        Utils.log(Level.WARNING, "Trial to decrypt license failed for the machine Id: " + machineId + "\n" + e.getMessage());
                    }
                }
                if (plaintext.isEmpty()) {
                    Utils.log(Level.WARNING, "Failed to decrypt license file.");
                    return false;
                } else {
                    Utils.log(Level.INFO, "License file was successfully decrypted!");
                }
                // Gson maps the decrypted JSON to a Payload, which is cached for later calls with
                // the same key, machine and file.
                offlineLicense = new Gson().fromJson(plaintext, Payload.class);
                offlineLicenseCache = new OfflineLicenseCache(getLicenseKey(), validatingMachineUUID, licenseFileData, offlineLicense);
            } else {
                offlineLicense = cachedLicense;
            }
            // Included records of type "entitlements", "groups" and "licenses" fill the
            // entitlement list, group metadata and name, and the license fields, compared
            // case-insensitively.
            offlineLicense.getIncluded().stream().filter(e -> e.getType().equalsIgnoreCase("entitlements")).forEach(e -> {
                entitlements.add(e.getAttributes().getName());
            });
            final Optional<Included> offlineGroupInfo = offlineLicense.getIncluded().stream().filter(i -> i.getType().equalsIgnoreCase("groups")).findFirst();
            if (offlineGroupInfo.isPresent()) {
                licenseGroupMetadata = offlineGroupInfo.get().getAttributes().getMetadata();
                groupName = offlineGroupInfo.get().getAttributes().getName();
            }
            final Optional<Included> offlineLicenseAttributes = offlineLicense.getIncluded().stream().filter(i -> i.getType().equalsIgnoreCase("licenses")).findFirst();
            String offlineLicenseExpirationDate = null;
            if (offlineLicenseAttributes.isPresent()) {
                offlineLicenseExpirationDate = offlineLicenseAttributes.get().getAttributes().getExpiry();
                licenseId = offlineLicenseAttributes.get().getId();
                licenseMetadata = offlineLicenseAttributes.get().getAttributes().getMetadata();
                licenseStatus = Utils.toProperCase(offlineLicenseAttributes.get().getAttributes().getStatus());
                licenseName = offlineLicenseAttributes.get().getAttributes().getName();
            }
            final String offlineLicenseTimeToLive = offlineLicense.getMeta().getExpiry();
            // A file for another product still fills the fields above but fails the validity test
            // and leaves a product-mismatch error.
            final boolean productMatches = productId.equals(offlineLicense.getData().getRelationships().getProduct().getData().getId());
            if (!productMatches) {
                lastResponse = new RestResponse().putError("Product missmatch", "The license is linked to another product", "CUSTOM_PRODUCT_MISSMATCH");
            }
            // Valid when the file's own TTL has not passed, the license expiry is within the
            // overage on the matching machine, the issue time is less than 900 seconds in the
            // future, and the product matches; an issue time yesterday gives a negative value and
            // passes.
            final boolean isValid = (offlineLicenseTimeToLive == null || Utils.getSecondsTill(offlineLicenseTimeToLive) > 0) && isValid(offlineLicenseExpirationDate) && Utils.getSecondsTill(offlineLicense.getMeta().getIssued()) < 60 * 15L && productMatches;// 15 min
            // The earlier of the two dates becomes the shared expiry: a TTL in 30 days with a
            // license expiry in 200 days yields the TTL.
            if (offlineLicenseTimeToLive != null && Utils.getSecondsTill(offlineLicenseTimeToLive) < Utils.getSecondsTill(offlineLicenseExpirationDate)) {
                // switch to a license file with a lower expiration date
                expirationDate = offlineLicense.getMeta().getExpiryOrDefault(expirationDate);
            } else {
                expirationDate = offlineLicenseExpirationDate;
            }
            return isValid;
        } else {
            Utils.log(Level.WARNING, "License file signature is invalid!");
            return false;
        }
    }
    
    /**
     * The heartbeat timer uses this delay; offline there is no server-provided heartbeat, so a
     * fixed 600 seconds keeps the timer running.
     */
    protected long getSecondsTillNextHeartBeat() {
        if (isOfflineMode()) {
            // 10 minutes is a bit of overkill for fast but we need to scehdule it even in
            // offline mode
            return 60 * 10;
        } else {
            return Utils.getSecondsTill(getNextHeartBeat());
        }
    }
    
    /**
     * Rounds up to whole days: 90,000 seconds gives 1.04, which becomes 2; 3,600 seconds in the
     * past gives -0.04, which becomes 0.
     */
    private int getLicenseActivationDaysRemaining() {
        final double secondsRemaining = Utils.getSecondsTill(expirationDate);
        return ((int) Math.ceil(secondsRemaining / 86400));
    }
    
    /**
     * Same rounding as for activation days, applied to the support expiry from metadata.
     */
    protected int getLicenseSupportDaysRemaining() {
        final String supportExpiry = getCustomFeature(SUPPORT_DATE_METADATA_KEY);
        final double secondsRemaining = Utils.getSecondsTill(supportExpiry);
        return ((int) Math.ceil(secondsRemaining / 86400));
    }
    
    /**
     * Changing to a pasted license file is refused while other processes are alive, because the
     * machine is deactivated first.
     */
    protected void setLicenseText(final String licenseData, final boolean useDongle) {
        // cleaning if we are doing multiple validiations
        if (fetchOtherActiveProcessesCount() > 0) {
            lastResponse = new RestResponse().putError("Multiple active processes", "Only one process should be active while changing the license, please close other processes.");
            return;
        }
        deactivateMachine();
        setLicenseTextNoRequests(licenseData, useDongle);
    }
    
    /**
     * Stores the pasted machine file text, marks the license as offline-only and writes the
     * chunks, without validating it.
     */
    protected void setLicenseTextNoRequests(final String licenseData, final boolean useDongle) {
        resetLicenseData();
        offlineLicenseFileData = licenseData;
        canGoOnline = false;
        this.useDongle = useDongle;
        saveOfflineLicense();
    }
    
    protected String getLicenseText() {
        return offlineLicenseFileData;
    }
    
    /**
     * Returns the ISO date with "T" replaced by a space, or an empty string when no date is known
     * or the validating machine does not match.
     */
    protected String getLicenseTextExpireDate() {
        if (expirationDate != null && checkValidatingMachine()) {
            return expirationDate.replace("T", " ");
        }
        return "";
    }
    
    /**
     * The same formatting as above, applied to the support expiry metadata value.
     */
    protected String getLicenseSupportExpireDate() {
        final String supportExpiry = getCustomFeature(SUPPORT_DATE_METADATA_KEY);
        if (supportExpiry != null && checkValidatingMachine()) {
            return supportExpiry.replace("T", " ");
        }
        return "";
    }
    
    protected int getLicenseTextExpireDaysRemaining() {
        return getLicenseActivationDaysRemaining();
    }
    
    /**
     * The name is matched case-insensitively; a null name or list gives false, after a fetch
     * attempt has been made.
     */
    public boolean hasEntitlement(final String entitlement) {
        fetchEntitlementsAndFeatures();
        if (entitlement == null || entitlements == null) {
            return false;
        }
        return entitlements.stream().filter(e -> entitlement.equalsIgnoreCase(e)).findAny().isPresent();
    }
    
    /**
     * Custom features are looked up as entitlements of the same name.
     */
    public boolean hasCustomFeature(final String key) {
        return hasEntitlement(key);
    }
    
    /**
     * Group metadata goes in first and license metadata second, with lowercased keys, so a license
     * value replaces a group value under the same key.
     */
    private Map<String, String> getLicenseMetadata() {
        fetchEntitlementsAndFeatures();
        final HashMap<String, String> metadata = new HashMap<>();
        if (licenseGroupMetadata != null) {
            licenseGroupMetadata.entrySet().forEach(e -> {
                final String s = metadata.put(e.getKey().toLowerCase(), e.getValue());
            });
        }
        if (licenseMetadata != null) {
            licenseMetadata.entrySet().forEach(e -> {
                final String s = metadata.put(e.getKey().toLowerCase(), e.getValue());
            });
        }
        return metadata;
    }
    
    /**
     * Without a support date, updates are allowed; otherwise the date must not be before the
     * current second.
     */
    public boolean hasUpdateSupport() {
        final String supportExpiry = getCustomFeature(SUPPORT_DATE_METADATA_KEY);
        if (supportExpiry != null) {
            return Utils.getEpochSecond(supportExpiry) >= Instant.now().getEpochSecond();
        } else {
            return true;
        }
    }
    
    /**
     * Without a support date every version is allowed; otherwise support must last at least until
     * the release date, so support ending a month before the release fails.
     */
    private boolean isLicenseValidForVersion() {
        final String supportExpiry = getCustomFeature(SUPPORT_DATE_METADATA_KEY);
        if (supportExpiry != null) {
            return Utils.getEpochSecond(supportExpiry) >= Utils.getEpochSecond(releaseDate);
        } else {
            return true;
        }
    }
    
    /**
     * Keys are already lowercased by getLicenseMetadata, so the prefix test and the stripped name
     * are both lowercase.
     */
    private Map<String, String> getLicenseVariables() {
        final Map<String, String> variables = new HashMap<>();
        for (final Entry<String, String> e : getLicenseMetadata().entrySet()) {
            if (e.getKey().toLowerCase().startsWith(LICENSE_METADATA_VARIABLE_PREFIX)) {
                variables.put(e.getKey().substring(LICENSE_METADATA_VARIABLE_PREFIX.length(), e.getKey().length()), e.getValue());
            }
        }
        return variables;
    }
    
    /**
     * The lookup name is lowercased to match the lowercased variable names; a null name throws
     * NullPointerException.
     */
    public String getCustomVariable(final String variable) {
        fetchEntitlementsAndFeatures();
        return getLicenseVariables().get(variable.toLowerCase());
    }
    
    /**
     * The feature name is lowercased because getLicenseMetadata stores only lowercased keys.
     */
    private String getCustomFeature(final String feature) {
        fetchEntitlementsAndFeatures();
        return getLicenseMetadata().get(feature.toLowerCase());
    }
    
    /**
     * A revalidation runs first when neither entitlements nor a license id are known, or neither
     * group metadata nor a group id. Offline that single offline validation supplies everything;
     * online the entitlement and group requests follow for whatever is still missing.
     */
    private void fetchEntitlementsAndFeatures() {
        if ((entitlements == null && licenseId == null) || (licenseGroupMetadata == null && groupId == null)) {
            if (isOfflineMode()) {
                validateOfflineLicense();
                return;
            } else {
                validateLicenseKeyRequest();
            }
        }
        if (entitlements == null) {
            entitlements = new ArrayList<>();
            // get entitlements
            final RestEntitlementsResponse entResponse = sendEntitlementsRequest();
            entResponse.getEntitlements().stream().filter(e -> e.getType().equalsIgnoreCase("entitlements")).forEach(e -> {
                entitlements.add(e.getAttributes().getName());
            });
        }
        if (licenseGroupMetadata == null) {
            // get group metadata
            final RestResponse req = sendGroupInfoRequest(groupId);
            licenseGroupMetadata = req.getData().getAttributes().getMetadata();
            groupName = req.getData().getAttributes().getName();
        }
    }
    
    /**
     * Offline, usage is not counted and an empty response is returned.
     */
    public RestResponse updateLicenseUseInfo() {
        if (isOfflineMode()) {
            return new RestResponse();
        } else {
            return updateLicenseUseRequest();
        }
    }
    
    /**
     * Asks the server to add 1 to the license usage counter; a connection failure is logged at
     * INFO and returns an empty response.
     */
    private RestResponse updateLicenseUseRequest() {
        final IncrementLicenseUsage body = new IncrementLicenseUsage()
                .withMeta(new IncrementLicenseUsageMeta()
                        .withIncrement(1)
                );
        HttpResponse<RestResponse> res;
        try {
            res = Unirest.post(apiURL + "/v1/accounts/{ACCOUNT}/licenses/{LICENSEID}/actions/increment-usage")
                    .routeParam("ACCOUNT", account)
                    .routeParam("LICENSEID", licenseId)
                    .header("Authorization", getAuthData())
                    .header("Content-Type", "application/vnd.api+json")
                    .header("Accept", "application/vnd.api+json")
                    .body(body)
                    .asObject(RestResponse.class);
        } catch (final UnirestException ex) {
            Utils.log(Level.INFO, "Connection error while updating license uses.");
            return new RestResponse();
        } catch (final NoAuthKeyException ex) {
            return new RestResponse();
        }
        return res.getBody();
    }
    
    /**
     * The first id from Utils.getMachineIds identifies the machine for activation, heartbeat,
     * check-out and deactivation.
     */
    private String getFirstMachineId() throws NoMachineIdException {
        return getMachineIds().get(0);
    }
    
    /**
     * The error stored in lastResponse before rethrowing is what the request helpers hand back
     * when they catch NoMachineIdException.
     */
    private List<String> getMachineIds() throws NoMachineIdException {
        try {
            return Utils.getMachineIds(useDongle);
        } catch (final NoMachineIdException ex) {
            Utils.log(Level.SEVERE, "Could not determine the {0} ID!", useDongle ? "Donge" : "Machine");
            lastResponse = new RestResponse().putError(useDongle ? "Donge" : "Machine", "Could not determine the " + (useDongle ? "Donge" : "Machine") + " ID!", "CUSTOM_MACHINEID_NOT_FOUND");
            throw ex;
        }
    }
    
    /**
     * Checks the status of the local task
     *
     * @return task launch tate
     */
    public boolean isTaskStarted() {
        // Static, so it reflects startTasks or setTaskStarted on any instance.
        return taskStarted;
    }
    
    /**
     * Forces that the task is considered started even if startTask not called
     * yet
     */
    protected void setTaskStarted() {
        // Marks the tasks as started without scheduling timers or refreshing the offline file.
        taskStarted = true;
    }
    
    /**
     * Starts the heartbeat and tries once to update the offline license
     */
    public void startTasks() {
        // The flag is set before the timers start; the offline refresh then runs at most once per
        // instance.
        taskStarted = true;
        resetHeartBeatTimer();
        tryUpdatingOfflineLicenseOnce();
    }
    /**
     * Per instance, so stopTasks does its work once for each instance.
     */
    private boolean taskStopped = false;
    /**
     * Stops the task when exiting the application
     */
    public void stopTasks() {
        // Only online: the process record is deleted first so it is no longer counted as alive,
        // then the machine is deactivated if no other process remains; offline nothing is sent and
        // the flag stays false.
        if (!isOfflineMode() && !taskStopped) {
            killProcess();
            deactivateMachineSafe(); // the machine is deactivated only if no other processes are running
            taskStopped = true;
        }
    }
    
    /**
     * Reports the last stored result without validating; null counts as invalid.
     */
    protected boolean getLicenseValidationStatus() {
        if (validLicense == null) {
            return false;
        }
        return validLicense;
    }
    
    /**
     * A missing dongle is reported before anything else. A valid result replaces the status with
     * "Valid", offline mode adds " - Offline", and a null status gives "Invalid".
     */
    protected String getValidationStatus() {
        String licenseStatusText = "";
        if (useDongle) {
            try {
                getFirstMachineId();
            } catch (final NoMachineIdException e) {
                licenseStatusText = "Dongle not found";
                return licenseStatusText;
            }
        }
        if (getLicenseValidationStatus()) {
            licenseStatus = "Valid";
        }
        if (licenseStatus != null) {
            if (isOfflineMode()) {
                licenseStatusText += licenseStatus + " - Offline";
            } else {
                licenseStatusText += licenseStatus;
            }
        } else {
            licenseStatusText = "Invalid";
        }
        return licenseStatusText;
    }
    
}
