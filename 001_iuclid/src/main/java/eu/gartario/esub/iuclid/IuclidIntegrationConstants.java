package eu.gartario.esub.iuclid;

/**
 * Holds the names of configuration properties, not their values. Each constant is the key under
 * which one import, export or client setting is looked up. Changing a string changes which
 * configured entry that lookup matches. The server import, upload import and export groups each
 * have their own enabled flag, directory key and help-text key.
 */
public class IuclidIntegrationConstants {

    /** 
     *  Flag Property for enabling IIP import from server location.
     */
    public static final String CFG_IMPORT_SERVER_ENABLED = "import.server.enabled";
    /** 
     *  Property name for configuring the server import folder.
     */
    public static final String CFG_IMPORT_SERVER_DIR = "import.server.dir";
    /**
     * Help text for configuration of server import. 
     */
    public static final String CFG_IMPORT_SERVER_HELP = "import.server.help";

    /** 
     * Flag Property for enabling IIP import from upload.
     */
    public static final String CFG_IMPORT_UPLOAD_ENABLED = "import.upload.enabled";
    /**
     * Working directory for upload files.
     */
    public static final String CFG_IMPORT_UPLOAD_DIR = "import.upload.dir";
    /**
     * Help text for configuration of upload import. 
     */
    public static final String CFG_IMPORT_UPLOAD_HELP = "import.upload.help";

    /** 
     *  Flag Property for enabling IIP export.
     */
    public static final String CFG_EXPORT_ENABLED = "export.enabled";

    /** 
     *  Flag Property for enabling IIP export only by direct download of created file.
     */
    public static final String CFG_EXPORT_ONLY_BY_DOWNLOAD = "export.onlyByDownload";

    /**
     * JSON Version of Working Context 
     */
    public static final String CFG_EXPORT_WORKING_CTX_JSON = "export.workingcontext.json";

    /**
     * Directory in which the iuclid export file will be created.
     */
    public static final String CFG_EXPORT_DIR = "export.dir";

    /**
     * Help text for configuration of export. 
     */
    public static final String CFG_EXPORT_HELP = "export.help";

    /**
     * Flag for using dummy iuclid in applications
     */
    public static final String CFG_IUCLID_DEMO_MODE = "iuclid.demoMode";

    /**
     * URL for client Iuclid to take actual version of backend application.
     */
    public static final String CFG_VERSION_URL = "version.url";
    
    /**
     * URL for online manual 
     */
    public static final String CFG_HELP_URL = "help.url";
      
    /**
     * Security trust-all flag.
     */
    public static final String CFG_SECURITY_TRUSTALL = "security.trustall";

}
