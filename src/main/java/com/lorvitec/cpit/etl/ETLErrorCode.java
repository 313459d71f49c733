/*
 * Defines the ETL error codes as shared constants and turns a code into readable text. Each
 * constant's code string is built by joining "BCO_", the ETL component value, "_", a severity
 * value and a three-digit number. The boolean arguments go unchanged to the ErrorCode
 * constructors. detectErrorFromErrorString maps raw log or stacktrace text to a code, first
 * through the StringMappingETLLog patterns and then through ErrorCodeSolver. The
 * provideHumanReadableMessageForErrorCode overloads look the code string up in a map that
 * initErrorMessagesMap fills once, on first use, and then append any extra text or stacktrace to
 * the found or default message.
 */
package com.lorvitec.cpit.etl;

import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.error.ErrorCodeSolver;
import com.lorvitec.cpit.util.text.StringTools;

import java.util.HashMap;

/**
 * Errors related to ETL.
 */
public class ETLErrorCode extends ErrorCode {

    //Generic error codes
    public static final ETLErrorCode ETL_FAIL_FS_ISSUE = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "001", true);
    /**
     * Like the line above, the generic codes pass two arguments. They therefore reach the
     * two-argument ErrorCode constructor, which takes no alertAdmin value.
     */
    public static final ETLErrorCode ETL_FAIL_OOM = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "002", true);
    public static final ETLErrorCode ETL_FAIL_DISKFULL = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "003", true);

    //Specific Error codes
    public static final ETLErrorCode ETL_FAIL_MALFORMED_URL = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "101", false, true);
    /**
     * Within one severity, only the number suffix tells these codes apart. A new constant needs a
     * suffix not already used with the same SEVERITY value, or its message entry will share a map
     * key with another code.
     */
    public static final ETLErrorCode ETL_FAIL_DATASOURCE_CONNECTION = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "102", false, true);
    public static final ETLErrorCode ETL_FAIL_USER_ACCESS_DENIED = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "103", false, true);
    public static final ETLErrorCode ETL_FAIL_WRONG_DB_CONN_PARAM = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "104", false, true);
    public static final ETLErrorCode ETL_FAIL_WRONG_DIRECTORY = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "105", false, true);
    public static final ETLErrorCode ETL_FAIL_ALL_FILES_MALFORMED = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "106", false, true);
    public static final ETLErrorCode ETL_FAIL_BCO_DATA_LOAD = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "107", false, true);
    /**
     * This constant and ETL_FAIL_POPULATING_PART_TABLE use the two-argument constructor, so unlike
     * their neighbours they pass no alertAdmin value.
     */
    public static final ETLErrorCode ETL_FAIL_BCO_CANNOT_START_PROC = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "108", false);
    public static final ETLErrorCode ETL_FAIL_CONNECTION_TO_NO_SUPPORTED_PROD_VERSION = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "109", false, true);
    public static final ETLErrorCode ETL_FAIL_VCENTER_SERVICE_CRITICAL_EXTRACTION_ERROR = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "110", false, true);
    public static final ETLErrorCode ETL_FAIL_VMWARE_CONN_CERTIFICATE_KEY_SIZE_NOT_SUPPORTED = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "113", false, true);
    public static final ETLErrorCode ETL_FAIL_UNKNOWN_HOST = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "114", false, true);
    public static final ETLErrorCode ETL_FAIL_QUERY_IS_NOT_READONLY = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "115", false, true);
    /**
     * initErrorMessagesMap puts no entry for this code string, so its readable message falls back
     * to the abnormal-termination text.
     */
    public static final ETLErrorCode ETL_FAIL_POPULATING_PART_TABLE = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "116", false);

    /**
     * The 130 to 133 block is built with SEVERITY.ERR. Only the last of the block,
     * ETL_ERR_AZURE_CLASSIC_MODEL_API, uses the two-argument constructor.
     */
    public static final ETLErrorCode ETL_ERR_AZURE_CONSUMPTION_API = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.ERR + "130", false, true);
    public static final ETLErrorCode ETL_ERR_AZURE_AUTHENTICATION_FAILURE = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.ERR + "131", false, true);
    public static final ETLErrorCode ETL_ERR_MALFORMED_API_RESPONSE = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.ERR + "132", false, true);

    public static final ETLErrorCode ETL_ERR_AZURE_CLASSIC_MODEL_API = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.ERR + "133", false);

    /**
     * The keyfile and Google codes 119 to 129 mix SEVERITY.FAIL and SEVERITY.ERR. The severity
     * part of each string comes from the argument on that line, so check the argument when
     * matching a logged code to a constant.
     */
    public static final ETLErrorCode ETL_ERR_EMPTY_KEYFILE_DIRECTORY =  new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "119", false, true);
    public static final ETLErrorCode ETL_ERR_INVALID_KEYFILE_DIRECTORY =  new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "120", false, true);
    public static final ETLErrorCode ETL_ERR_NO_VALID_KEYFILE_IN_DIRECTORY =  new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "121", false, true);
    public static final ETLErrorCode ETL_ERR_INIT_PROJECT_CREDENTIALS =  new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.ERR + "122", false, true);
    public static final ETLErrorCode ETL_ERR_KEYFILE_INVALID_JSON_FORMAT =  new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.ERR + "123", false, true);
    public static final ETLErrorCode ETL_ERR_FETCHING_INSTANCE_LIST =  new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.ERR + "124", false, true);
    public static final ETLErrorCode ETL_ERR_INVALID_CONFIGURATION_PARAMETERS =  new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "125", false, true);
    public static final ETLErrorCode ETL_ERR_INIT_CONNECTION_GOOGLE_PLATFORM =  new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "126", false, true);
    public static final ETLErrorCode ETL_ERR_INVALID_START_OR_END_DATE =  new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "127", false, true);
    /**
     * Of this group, ETL_ERR_INVALID_BUCKET_NAME has no entry in the message map, so it gets the
     * default text.
     */
    public static final ETLErrorCode ETL_ERR_INVALID_BUCKET_NAME =  new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "128", false);
    public static final ETLErrorCode ETL_ERR_NO_BILLING_ACCT_FOR_PROJECT =  new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "129", false);


    //Other errors
    public static final ETLErrorCode ETL_ERR_OPERATION_NOT_PERMITTED = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.ERR + "016", true);
    /**
     * Both of these use the two-argument constructor. ETL_ERROR_CONTACTING_SERVICE has no map
     * entry and so yields the default message.
     */
    public static final ETLErrorCode ETL_ERROR_LOADING_DATA_TO_BCO_DB = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.ERR + "117", false);
    public static final ETLErrorCode ETL_ERROR_CONTACTING_SERVICE = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.ERR + "118", false);
    /**
     * In this group, only this constant and ETL_ERR_OPERATION_NOT_PERMITTED above are built with
     * isGeneric set to true.
     */
    public static final ETLErrorCode ETL_CANNOT_MOUNT_NET_SHARE = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.ERR + "017", true);

    //Warning error codes
    public static final ETLErrorCode ETL_WARN_SOME_DATA_DISCARDED = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.WARN + "302", false, true);
    /**
     * Warning codes use numbers in the 300 range with SEVERITY.WARN. Those that give a third
     * argument pass true for alertAdmin.
     */
    public static final ETLErrorCode ETL_WARN_SOME_FILES_MALFORMED = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.WARN + "303", false, true);
    public static final ETLErrorCode ETL_WARN_DB_TABLE_VIEW_COLUMN_MISSING = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.WARN + "304", false, true);
    public static final ETLErrorCode ETL_WARN_WRONG_DS_POPULATION = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.WARN + "305", false);
    public static final ETLErrorCode ETL_WARN_NO_DATA_AVAILABLE = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.WARN + "306", false, true);
    public static final ETLErrorCode ETL_WARN_EMPTY_DIRECTORY = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.WARN + "307", false, true);
    public static final ETLErrorCode ETL_WARN_DB_OWNER_MISSING = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.WARN + "308", false);
    public static final ETLErrorCode ETL_WARN_LK_SERVICE_DOWN = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.WARN + "309", false);
    public static final ETLErrorCode ETL_WARN_FETCHING_GCP_METRICS = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.WARN + "310", false, true);
    public static final ETLErrorCode ETL_WARN_FETCHING_RESERVE_INSTANCES = new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.WARN + "311", false);
    public static final ETLErrorCode ETL_WARN_FETCHING_AWS_REGION_DETAILS =  new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.WARN + "312", false);
    public static final ETLErrorCode ETL_WARN_REST_API_EXECUTION =  new ETLErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.WARN + "313", false);


    //Duplicated codes
    public static final ErrorCode ETL_INVALID_INPUT_XML_FILE = new ErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.ERR + "108", false);


    /**
     * Maps a code string, as returned by getErrorCode, to its readable text. It stays null until
     * initErrorMessagesMap runs. volatile lets the unlocked null checks in the message methods see
     * the fully built map once it is assigned.
     */
    private static volatile HashMap<String, String> errorCodeMessages;

    /**
     * Passes the code string and both flags unchanged to ErrorCode. Every three-argument constant
     * in this class passes true for alertAdmin.
     */
    public ETLErrorCode(String errorCode, boolean isGeneric, boolean alertAdmin) {
        super(errorCode, isGeneric, alertAdmin);
    }

    /**
     * Used by the constants that give no alertAdmin value. The flag then depends on the
     * two-argument ErrorCode constructor.
     */
    public ETLErrorCode(String errorCode, boolean isGeneric) {
        super(errorCode, isGeneric);
    }


    /**
     * Method that extracts an error code from the provided stacktrace.
     *
     * @param msg a string containing the stacktrace
     */
    public static ErrorCode detectErrorFromErrorString(String msg) {
        // Stays null unless a pattern matches, and that null is what triggers the fallback lookup
        // below.
        ErrorCode errCode = null;

        // Patterns are tried in the order values() returns them, and the loop stops at the first
        // match. When two patterns both match one text, the earlier one decides the code.
        for (final StringMappingETLLog err : StringMappingETLLog.values()) {
            if (err.match(msg)) {
                errCode = err.getErrorCode();
                break;
            }
        }

        if (errCode == null) {
            // The general solver gets the text only when no pattern matched, and it is scoped to
            // the ETL component. Whatever it returns is passed back as is.
            errCode = ErrorCodeSolver.getErrorCodeFromMessage(ErrCodeComps.ETL, msg, true);
        }

        return errCode;
    }


    /**
     * Combines the mapped text for errorCode with an extra message and an exception. When exactly
     * one of xmsg and ex is given, the call goes to a two-argument overload, which labels either
     * input as Reason. This body runs only when both or neither are given.
     */
    public static String provideHumanReadableMessageForErrorCode(ErrorCode errorCode, String xmsg, Throwable ex) {
        // Example: with xmsg null and ex set, the call goes through the Throwable overload. That
        // overload turns ex into its stacktrace string, so the result is "<text>. Reason:
        // <stacktrace>".
        if (xmsg == null && ex != null) {
            return provideHumanReadableMessageForErrorCode(errorCode, ex);
        } else if (xmsg != null && ex == null) {
            return provideHumanReadableMessageForErrorCode(errorCode, xmsg);
        }

        // The null check here is unlocked, and initErrorMessagesMap checks again under the class
        // lock, so concurrent first callers build the map only once.
        if (errorCodeMessages == null) {
            initErrorMessagesMap();
        }
        // The lookup is by code string, so a plain ErrorCode such as ETL_INVALID_INPUT_XML_FILE
        // finds its entry just as an ETLErrorCode does. errorCode must be non-null, because
        // getErrorCode is called on it.
        String msg = errorCodeMessages.get(errorCode.getErrorCode());
        if (msg == null) {
            // Fallback for any code string with no entry, including codes from other components.
            msg = "Detected an abnormal ETL termination";
        }

        // When both inputs are given, the extra message is labelled Message and the stacktrace
        // Reason. For xmsg "timeout" the result reads "<text>. Message: timeout. Reason:
        // <stacktrace>".
        if (StringTools.notEmpty(xmsg)) {
            msg += ". Message: " + xmsg;
        }

        // ex is null when neither input was given, so in that case this adds no Reason part.
        if (ex != null) {
            msg += ". Reason: " + StringTools.getStacktrace(ex);
        }

        return msg;
    }

    /**
     * Renders ex with StringTools.getStacktrace and hands the text to the String overload. The
     * stacktrace therefore appears after ". Reason: " exactly as an explicit message would.
     */
    public static String provideHumanReadableMessageForErrorCode(ErrorCode errorCode, Throwable ex) {
        return provideHumanReadableMessageForErrorCode(errorCode, StringTools.getStacktrace(ex));
    }

    /**
     * Looks the code string up in the lazily filled map and uses the default text when it is
     * absent. It appends the given text under the Reason label only when StringTools.notEmpty
     * accepts it.
     */
    public static String provideHumanReadableMessageForErrorCode(ErrorCode errorCode, String xmsg) {
        if (errorCodeMessages == null) {
            initErrorMessagesMap();
        }
        String msg = errorCodeMessages.get(errorCode.getErrorCode());
        if (msg == null) {
            msg = "Detected an abnormal ETL termination";
        }
        if (StringTools.notEmpty(xmsg)) {
            // Example: for ETL_FAIL_OOM and xmsg "heap exhausted", the result is "ETL reported an
            // Out Of Memory issue. Reason: heap exhausted".
            msg += ". Reason: " + xmsg;
        }
        return msg;
    }

    /**
     * Builds the code-to-text map under the class lock. The check inside the lock lets a thread
     * that waited return at once if another thread has already assigned the field.
     */
    private static void initErrorMessagesMap() {
        synchronized (ETLErrorCode.class) {
            if (errorCodeMessages != null) {
                return;
            }
            // The map is keyed by the code string, not by the constant, so two constants with
            // equal strings share one entry and the later put wins. It is filled here and
            // published at the end, so no other thread sees it half filled.
            HashMap<String, String> errorCodeMessages = new HashMap<>();
            // Each put takes getErrorCode of a constant, so the keys follow the strings built in
            // the declarations above and not any literal repeated here.
            errorCodeMessages.put(ETL_FAIL_FS_ISSUE.getErrorCode(), "ETL reported an issue on the file system");
            errorCodeMessages.put(ETL_FAIL_OOM.getErrorCode(), "ETL reported an Out Of Memory issue");
            errorCodeMessages.put(ETL_FAIL_DISKFULL.getErrorCode(), "ETL reported a No Space Left on device issue. Disk is full");

            errorCodeMessages.put(ETL_FAIL_MALFORMED_URL.getErrorCode(), "Malformed URL specified for connecting to a datasource exposing SOAP/REST API");
            errorCodeMessages.put(ETL_FAIL_DATASOURCE_CONNECTION.getErrorCode(),
                    "Datasource not recognized, or wrong parameters specified for connecting to a datasource (e.g. the connector supports VMware 5 while the datasource is reporting VMware 3, or the connector supports NetApp DFM"
                            + " while the URL provided is EMC2)");
            errorCodeMessages.put(ETL_FAIL_USER_ACCESS_DENIED.getErrorCode(), "User access denied - wrong user or password specified for connecting to a datasource");
            errorCodeMessages.put(ETL_FAIL_WRONG_DB_CONN_PARAM.getErrorCode(),
                    "Wrong database connection parameters specified, or unable to open connection to database (database not reachable) for connecting to a datasource with SQL connection");
            errorCodeMessages.put(ETL_FAIL_WRONG_DIRECTORY.getErrorCode(), "Wrong directory specified for File extraction (directory not found)");
            errorCodeMessages.put(ETL_FAIL_ALL_FILES_MALFORMED.getErrorCode(), "All files processed are malformed - datasource or format not recognized");
            errorCodeMessages.put(ETL_FAIL_BCO_DATA_LOAD.getErrorCode(), "Failed to load data to TSCO database");
            errorCodeMessages.put(ETL_FAIL_BCO_CANNOT_START_PROC.getErrorCode(),
                    "Process cannot be started (cannot fork external java/os process) or process fails due to severe errors (no modules in classpath, ClassNotFoundException, not enough memory available on EE machine, etc.)");
            errorCodeMessages.put(ETL_FAIL_CONNECTION_TO_NO_SUPPORTED_PROD_VERSION.getErrorCode(), "ETL was connected to an unsupported program or program version");
            errorCodeMessages.put(ETL_FAIL_VCENTER_SERVICE_CRITICAL_EXTRACTION_ERROR.getErrorCode(), "vCenter ETL has detected a critical data extraction error");
            errorCodeMessages.put(ETL_FAIL_VMWARE_CONN_CERTIFICATE_KEY_SIZE_NOT_SUPPORTED.getErrorCode(),
                    "VMware ETL is unable to connect to the vcenter as the server certificate does not conform to expected JVM security constraints");

            errorCodeMessages.put(ETL_ERR_OPERATION_NOT_PERMITTED.getErrorCode(),
                    "An unsupported operation was attempted by the current login user " + " (eg. current configured user has no sufficient rights to perform an operation)");
            errorCodeMessages.put(ETL_ERROR_LOADING_DATA_TO_BCO_DB.getErrorCode(),
                    "ETL reported an error loading data to TSCO database stage area (e.g. constraints violations error or attempt to load null values in a not nullable column)." + " Check logs for additional details");
            errorCodeMessages.put(ETL_CANNOT_MOUNT_NET_SHARE.getErrorCode(), "ETL is not able to mount a network share");

            errorCodeMessages.put(ETL_WARN_SOME_DATA_DISCARDED.getErrorCode(), "Some records were discarded during load to TSCO DWH, probably due to malformed data");
            errorCodeMessages.put(ETL_WARN_SOME_FILES_MALFORMED.getErrorCode(), "Some of the files processed are malformed and have been excluded");
            errorCodeMessages.put(ETL_WARN_DB_TABLE_VIEW_COLUMN_MISSING.getErrorCode(), "ETL reported that database table or view or column is missing");
            errorCodeMessages.put(ETL_WARN_WRONG_DS_POPULATION.getErrorCode(), "ETL reported that a dataset is wrongly populated. Check ETL dataset population");
            errorCodeMessages.put(ETL_WARN_NO_DATA_AVAILABLE.getErrorCode(), "ETL reported that datasource does not contain data for the selected time period or entity");
            // This key is built from SEVERITY.ERR and 108, while ETL_FAIL_BCO_CANNOT_START_PROC
            // uses SEVERITY.FAIL and 108. If those two severity values render the same, this put
            // replaces the earlier text for both.
            errorCodeMessages.put(ETL_INVALID_INPUT_XML_FILE.getErrorCode(), "Input XML file provided is malformed or does not conform to XSD");
            errorCodeMessages.put(ETL_FAIL_UNKNOWN_HOST.getErrorCode(), "ETL detected an error in network name resolution for a given host");
            errorCodeMessages.put(ETL_FAIL_QUERY_IS_NOT_READONLY.getErrorCode(), "Provided query is not a read-only query. Aborting query execution");
            // DB_PARTITIONING and DB_CONNECTIVITY are not declared in this class; they are reached
            // unqualified through the ErrorCode type hierarchy. Their entries let those codes get
            // text from here too.
            errorCodeMessages.put(DB_PARTITIONING.getErrorCode(), "Inserted partition key does not map to any partition. Check database status and Database Space Manager task status");
            errorCodeMessages.put(DB_CONNECTIVITY.getErrorCode(), "Availability/Connectivity: the DB instance seems to be DOWN or not reachable");

            errorCodeMessages.put(ETL_WARN_EMPTY_DIRECTORY.getErrorCode(), "ETL reported that directory specified for data parsing is empty or does not contain any valid file");
            errorCodeMessages.put(ETL_WARN_DB_OWNER_MISSING.getErrorCode(), "ETL reported that Database schema owner is missing");
            errorCodeMessages.put(ETL_WARN_LK_SERVICE_DOWN.getErrorCode(), "ETL detected that Lookup Service is down");

            errorCodeMessages.put(ETL_ERR_EMPTY_KEYFILE_DIRECTORY.getErrorCode(), "Input KeyfileDirectory does not have keyfile.");
            errorCodeMessages.put(ETL_ERR_INVALID_KEYFILE_DIRECTORY.getErrorCode(), "Input KeyfileDirectory does not exists.");
            errorCodeMessages.put(ETL_ERR_NO_VALID_KEYFILE_IN_DIRECTORY.getErrorCode(), "Input KeyfileDirectory does not have any valid keyfile.");
            errorCodeMessages.put(ETL_ERR_KEYFILE_INVALID_JSON_FORMAT.getErrorCode(), "Skipped project - Keyfile is not in valid Json format.");
            errorCodeMessages.put(ETL_ERR_INIT_PROJECT_CREDENTIALS.getErrorCode(), "Skipped project - Credentials for Project cannot be initialized.");
            errorCodeMessages.put(ETL_ERR_FETCHING_INSTANCE_LIST.getErrorCode(), "Skipped project - Error fetching provisioned instances for Project");
            errorCodeMessages.put(ETL_ERR_INVALID_CONFIGURATION_PARAMETERS.getErrorCode(), "Invalid configuration parameters provided for ETL. Check logs for details");
            errorCodeMessages.put(ETL_ERR_INIT_CONNECTION_GOOGLE_PLATFORM.getErrorCode(), "ETL reported that there was an issue initializing connection to Google Platform. Check logs for details.");
            errorCodeMessages.put(ETL_ERR_INVALID_START_OR_END_DATE.getErrorCode(), "ETL reported that there was an issue parsing start-date or end-date. Check logs for details.");
            errorCodeMessages.put(ETL_WARN_FETCHING_GCP_METRICS.getErrorCode(), "GCP Metric cannot be fetched. Please refer error details.");
            errorCodeMessages.put(ETL_ERR_NO_BILLING_ACCT_FOR_PROJECT.getErrorCode(),
                    "ETL reported that Billing Account information is in Invalid format OR cannot be retrieved for one of" + " the " + "configured Google Cloud Project");
            errorCodeMessages.put(ETL_WARN_FETCHING_RESERVE_INSTANCES.getErrorCode(), "User does not have permission to get reserve instances from AWS.");
            errorCodeMessages.put(ETL_WARN_FETCHING_AWS_REGION_DETAILS.getErrorCode(), "ETL reported error when fetching AWS entities for a region. Check logs for details.");

            errorCodeMessages.put(ETL_ERR_AZURE_CONSUMPTION_API.getErrorCode(), "ETL reported error in executing to Azure 'consumption details' API");
            errorCodeMessages.put(ETL_ERR_AZURE_AUTHENTICATION_FAILURE.getErrorCode(), "ETL reported error in authenticating with Azure using Resource Manager API");
            errorCodeMessages.put(ETL_ERR_MALFORMED_API_RESPONSE.getErrorCode(), "ETL reported malformed response from API");
            errorCodeMessages.put(ETL_WARN_REST_API_EXECUTION.getErrorCode(), "ETL reported warning in execution of REST API call");
            errorCodeMessages.put(ETL_ERR_AZURE_CLASSIC_MODEL_API.getErrorCode(), "ETL reported warning in execution of Azure classic model REST API call");
            // Assigning the finished local map to the volatile field is the last step, so a reader
            // that sees a non-null field also sees every entry. The local variable shadows the
            // field, which is why the class-qualified name is needed here.
            ETLErrorCode.errorCodeMessages = errorCodeMessages;
        }
    }
}
