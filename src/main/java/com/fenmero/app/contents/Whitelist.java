package com.fenmero.app.contents;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Whitelist {
    public static final String FENMERO_WHITELIST_URI_SCHEME_APP_FENMERO = "fenmero-api://";
    public static final String FENMERO_WHITELIST_URI_SCHEME_APP_CACHE = "app-cache://";
    public static final String FENMERO_WHITELIST_URI_SCHEME_APP_EXT_CACHE = "app-ext-cache://";
    public static final String FENMERO_WHITELIST_URI_SCHEME_APP_EXT_FILE = "app-ext-file://";
    public static final String FENMERO_WHITELIST_URI_SCHEME_APP_FILE = "app-file://";
    public static final String FENMERO_WHITELIST_URI_SCHEME_APP_LOCAL = "local://";
    /**
     * API names as passed to isAllowedForApi; API rules are stored under lowercased keys, so
     * lookups ignore case.
     */
    public static final String API_HTTP_GET = "fenmero.http.get";
    public static final String API_HTTP_POST = "fenmero.http.post";
    public static final String API_GAMESOUND_LOADBGM = "fenmero.gamesound.loadbgm";
    public static final String API_GAMESOUND_LOADSE = "fenmero.gamesound.loadse";
    public static final String API_VIDEO_PLAY = "fenmero.video.play";
    public static final String API_CAMERA_SAVETOPHOTOALBUM = "fenmero.camera.savetophotoalbum";
    public static final String API_LOCALNOTIFICATION_SCHEDULE = "fenmero.localnotification.schedule";
    public static final String API_UTILITIES_UNZIP = "fenmero.utilities.unzip";
    public static final String API_UTILITIES_DOWNLOAD = "fenmero.utilities.download";
    public static final String API_LAUNCHER_WEBVIEW = "fenmero.launcher.webview";
    public static final String API_LAUNCHER_URLSCHEME = "fenmero.launcher.urlscheme";
    public static final String API_FILETRANSFER_UPLOAD = "fenmero.filetransfer.upload";
    public static final String API_FILETRANSFER_DOWNLOAD = "fenmero.filetransfer.download";
    public static final String API_FILEWRITER = "fenmero.filewriter";
    public static final String API_FILEREADER = "fenmero.filereader";
    public static final String API_DIRECTORYREADER = "fenmero.directoryreader";
    public static final String API_MEDIA = "fenmero.media";
    public static final String API_MEDIA_PLAYER = "fenmero.media.player";
    public static final String API_MEDIA_RECORDER = "fenmero.media.recorder";
    public static final String API_FILEENTRY_COPYTO = "fenmero.fileentry.copyto";
    public static final String API_FILEENTRY_MOVETO = "fenmero.fileentry.moveto";
    public static final String API_FILEENTRY_REMOVE = "fenmero.fileentry.remove";
    public static final String API_FILEENTRY = "fenmero.fileentry";
    public static final String API_DIRECTORYENTRY = "fenmero.directoryentry";
    public static final String API_DIRECTORYENTRY_COPYTO = "fenmero.directoryentry.copyto";
    public static final String API_DIRECTORYENTRY_MOVETO = "fenmero.directoryentry.moveto";
    public static final String API_DIRECTORYENTRY_REMOVE = "fenmero.directoryentry.remove";
    public static final String API_DIRECTORYENTRY_GETFILE = "fenmero.directoryentry.getfile";
    public static final String API_DIRECTORYENTRY_GETDIRECTORY = "fenmero.directoryentry.getdirectory";

    private static final String logTag = "Fenmero_" + Whitelist.class.getSimpleName();
    /**
     * Holds rules from scope-level elements, including api-scope rules that name no api. Once
     * parse has run it always holds a SCOPE_DEFAULT entry with at least one rule.
     */
    private final HashMap<WhitelistScope, Vector<WhitelistRule>> scopeRules = new HashMap<WhitelistScope, Vector<WhitelistRule>>();
    /**
     * Keyed by lowercased api name, or 'api.param' when the rules element had a param attribute;
     * each rule stored here carries that same key as its api.
     */
    private final HashMap<String, Vector<WhitelistRule>> apiRules = new HashMap<String, Vector<WhitelistRule>>();
    private final String appId;
    /**
     * Path prefixes ending in '/', set by configure; while one is null its branch in resolveUri is
     * skipped.
     */
    private String webRoot = null;
    private String filesRoot = null;
    private String externalFilesRoot = null;
    private String cacheRoot = null;
    private String externalCacheRoot = null;

    Whitelist(String appId) {
        this.appId = appId;
    }

    // Maps file:// URIs under known app directories to their pseudo schemes.
    private String resolveUri(String uri) {
        if(uri != null) {
            Uri u = Uri.parse(uri);
            if(u != null) {
                if("file".equalsIgnoreCase(u.getScheme())) {
                    String path = u.getPath();
                    if(path != null) {
                        // ".." is resolved first, so a path is mapped by the root it ends up in.
                        path = new File(path).toURI().normalize().getPath();
                        if(webRoot != null && path.startsWith(webRoot)){
                            uri = FENMERO_WHITELIST_URI_SCHEME_APP_LOCAL + path.substring(webRoot.length());
                        } else if(filesRoot != null && path.startsWith(filesRoot)) {
                            uri = FENMERO_WHITELIST_URI_SCHEME_APP_FILE + path.substring(filesRoot.length());
                        } else if (externalFilesRoot != null && path.startsWith(externalFilesRoot)) {
                            uri = FENMERO_WHITELIST_URI_SCHEME_APP_EXT_FILE + path.substring(externalFilesRoot.length());
                        } else if (cacheRoot != null && path.startsWith(cacheRoot)){
                            uri = FENMERO_WHITELIST_URI_SCHEME_APP_CACHE + path.substring(cacheRoot.length());
                        } else if (externalCacheRoot != null && path.startsWith(externalCacheRoot)) {
                            uri = FENMERO_WHITELIST_URI_SCHEME_APP_EXT_CACHE + path.substring(externalCacheRoot.length());
                        }
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Replaces all rules with those parsed from the file; XmlLoader.parse decides what remains
     * when parsing fails.
     */
    private void load(File file){
        XmlLoader xl = new XmlLoader(this);
        xl.parse(file);
    }

    /**
     * Loads rules first, then recomputes the roots from the context. Each root is reset to null
     * beforehand, so a directory the context no longer reports, such as absent external storage,
     * leaves no stale prefix from an earlier call. Until this has run, resolveUri rewrites
     * nothing.
     */
    void configure(Context context, File file){
        load(file);

        webRoot = null;
        filesRoot = null;
        externalFilesRoot = null;
        cacheRoot = null;
        externalCacheRoot = null;
        Uri u;
        File f;

        f = context.getFilesDir();
        if(f != null) {
            u = Uri.fromFile(f);
            // Uri.fromFile yields the absolute path; the trailing '/' keeps the prefix checks on
            // directory boundaries.
            filesRoot = u.getPath() + "/";
        }
        f = context.getExternalFilesDir(null);
        if(f != null) {
            u = Uri.fromFile(f);
            externalFilesRoot = u.getPath() + "/";
        }
        f = context.getCacheDir();
        if(f != null) {
            u = Uri.fromFile(f);
            cacheRoot = u.getPath() + "/";
        }
        f = context.getExternalCacheDir();
        if(f != null) {
            u = Uri.fromFile(f);
            externalCacheRoot = u.getPath() + "/";
        }

        ContentsManager cm = ContentsManager.getInstance();
        f = cm.getExtractedDir(context, appId);
        if(f != null) {
            u = Uri.fromFile(f);
            // Web content is taken to sit in the 'web' subdirectory of the extracted app
            // directory.
            webRoot = u.getPath() + "/web/";
        }
    }

    /**
     * The api scope is delegated to the api lookup with no api name, which falls back to SCOPE_API
     * rules and then default rules. For other scopes, a scope that has its own rules ignores the
     * default rules entirely; the URI is allowed if any rule in the chosen list matches.
     */
    public boolean isAllowedForScope(String uri, WhitelistScope scope) {
        if(WhitelistScope.SCOPE_API == scope) {
            return isAllowedForApi(uri, null);
        }

        Vector<WhitelistRule> rules = scopeRules.get(scope);
        if(rules == null) {
            rules = scopeRules.get(WhitelistScope.SCOPE_DEFAULT);
            // Reachable only when no file has been parsed, because parse always leaves a default
            // entry; then everything is allowed.
            if(rules == null && scopeRules.size() == 0) {
                return true;
            }
        }
        // Rules exist for other scopes, but neither for this one nor for the default scope.
        if(rules == null) {
            return false;
        }

        if(uri != null) {
            uri = resolveUri(uri);
        }

        for(WhitelistRule rule : rules) {
            if(rule.matches(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes no parameter, so only the plain api key is looked up.
     */
    public boolean isAllowedForApi(String uri, String api) {
        return isAllowedForApiParam(uri, api, null);
    }

    /**
     * Lookup order is 'api.param', then 'api', then SCOPE_API rules, then SCOPE_DEFAULT. Example:
     * api 'Fenmero.HTTP.Get' with param 'Url' first tries 'fenmero.http.get.url', then
     * 'fenmero.http.get'. Only the first list found is consulted, so a specific list that matches
     * nothing denies even when the default rules would allow.
     */
    public boolean isAllowedForApiParam(String uri, String api, String param) {
        if(uri != null) {
            uri = resolveUri(uri);
        }

        Vector<WhitelistRule> rules = null;
        if(api != null) {
            api = api.toLowerCase(Locale.getDefault());
            if(param != null) {
                String apiWithParam = api + "." + param.toLowerCase(Locale.getDefault());
                rules = apiRules.get(apiWithParam);
                if(rules != null) {
                    // api becomes the combined key so the prefix test in matchesApi accepts rules
                    // stored under it.
                    api = apiWithParam;
                }
            }
            if(rules == null) {
                rules = apiRules.get(api);
            }
        }
        // No api-specific list: scope-level rules are tested with plain matches, without any api
        // check.
        if(rules == null) {
            rules = scopeRules.get(WhitelistScope.SCOPE_API);
            if(rules == null) {
                rules = scopeRules.get(WhitelistScope.SCOPE_DEFAULT);
                if(rules == null && scopeRules.size() == 0) {
                    return true;
                }
            }
            if(rules == null) {
                return false;
            }
            for(WhitelistRule rule : rules) {
                if(rule.matches(uri)) {
                    return true;
                }
            }
            return false;
        }
        // Rules under an api key carry that key, so the prefix test passes and the URI alone
        // decides.
        for(WhitelistRule rule : rules) {
            if(rule.matchesApi(api, uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing format attribute or 'wildcards' in any case gives wildcards; any other value,
     * including a misspelling, selects regular expressions.
     */
    private static WhitelistFormat readFormat(XmlPullParser xpp){
        WhitelistFormat rv = WhitelistFormat.FORMAT_WILDCARDS;
        String formatText = xpp.getAttributeValue(null, "format");
        if(formatText != null && !"wildcards".equalsIgnoreCase(formatText)){
            rv = WhitelistFormat.FORMAT_REGEXP;
        }
        return rv;
    }

    private static String normalizeUri(WhitelistFormat format, String uri) {
        if(WhitelistFormat.FORMAT_REGEXP != format) {
            Uri u = Uri.parse(uri);
            String scheme = u.getScheme();
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && u.getHost() != null) {
                Uri.Builder b = u.buildUpon();
                b.scheme(u.getScheme().toUpperCase(Locale.getDefault()));
                // The host text inside the authority is replaced by its uppercase form, so a port
                // after it is kept.
                b.authority(u.getAuthority().replace(u.getHost(), u.getHost().toUpperCase(Locale.getDefault())));
                u = b.build();
                if (u != null) {
                    uri = u.toString();
                }
            }
        }
        return uri;
    }

    private static String toPattern(WhitelistFormat format, String uri) {
        uri = normalizeUri(format, uri);

        if(WhitelistFormat.FORMAT_REGEXP != format){
            uri = uri.replace(".", "\\.");
            uri = uri.replace("?", ".{1}");
            uri = uri.replace("*", ".*?");
        }
        return uri;
    }

    enum WhitelistFormat {
        FORMAT_WILDCARDS,
        FORMAT_REGEXP
    }

    /**
     * value is the text expected in the scope attribute of a rules element.
     */
    public enum WhitelistScope {
        SCOPE_DEFAULT("default"),
        SCOPE_LAUNCH_URL("launch_url"),
        SCOPE_LAUNCH_BROWSER("launch_browser"),
        SCOPE_LAUNCH_WEBVIEW("launch_webview"),
        SCOPE_LAUNCH_TAB("launch_tab"),
        SCOPE_URLSCHEME("urlscheme"),
        SCOPE_API("api");

        public final String value;
        WhitelistScope(String value){
            this.value = value;
        }
        /**
         * Compares ignoring case; null or an unknown value maps to SCOPE_DEFAULT, so a mistyped
         * scope attribute puts its rules in the default scope.
         */
        static WhitelistScope fromValue(String data){
            WhitelistScope rv = SCOPE_DEFAULT;
            if(SCOPE_DEFAULT.value.equalsIgnoreCase(data )){
                rv = SCOPE_DEFAULT;
            } else if(SCOPE_LAUNCH_URL.value.equalsIgnoreCase(data)){
                rv = SCOPE_LAUNCH_URL;
            } else if(SCOPE_LAUNCH_BROWSER.value.equalsIgnoreCase(data)){
                rv = SCOPE_LAUNCH_BROWSER;
            } else if(SCOPE_LAUNCH_WEBVIEW.value.equalsIgnoreCase(data)){
                rv = SCOPE_LAUNCH_WEBVIEW;
            } else if(SCOPE_LAUNCH_TAB.value.equalsIgnoreCase(data)){
                rv = SCOPE_LAUNCH_TAB;
            } else if(SCOPE_URLSCHEME.value.equalsIgnoreCase(data)){
                rv = SCOPE_URLSCHEME;
            } else if(SCOPE_API.value.equalsIgnoreCase(data)){
                rv = SCOPE_API;
            }
            return rv;
        }
    }

    /**
     * One allowed entry; condition holds the regular expression produced by toPattern, not the
     * text from the file.
     */
    static class WhitelistRule{
        private final WhitelistScope scope;
        /**
         * Lowercased api key, possibly ending in '.param'; null for scope-level rules.
         */
        private final String api;
        private final String condition;
        private final WhitelistFormat format;

        WhitelistRule(WhitelistScope scope, String condition, WhitelistFormat format){
            this.scope = scope;
            this.api = null;
            this.condition = Whitelist.toPattern(format, condition);
            this.format = format;
        }

        WhitelistRule(WhitelistScope scope, String api, String condition, WhitelistFormat format){
            this.scope = scope;
            this.api = api;
            this.condition = Whitelist.toPattern(format, condition);
            this.format = format;
        }

        boolean matches(String uri){
            if(uri == null) {
                return true;
            }
            Uri test = Uri.parse(uri);
            String scheme = test.getScheme();
            if("local".equalsIgnoreCase(scheme)){
                return true;
            }
            String testUri = Whitelist.normalizeUri(format, uri);
            boolean rv;
            Pattern p = Pattern.compile(condition);
            Matcher m = p.matcher(testUri);
            if(WhitelistFormat.FORMAT_WILDCARDS == format){
                rv = m.find();
            } else {
                rv = m.matches();
            }
            return rv;
        }

        /**
         * Only api-scope rules apply. A rule without api accepts any api; otherwise the requested
         * api must start with the rule's key, so this test alone would accept
         * 'fenmero.media.player' for a rule keyed 'fenmero.media'.
         */
        boolean matchesApi(String api, String uri){
            if(WhitelistScope.SCOPE_API == scope && (this.api == null || (api != null && api.startsWith(this.api)))){
                return matches(uri);
            }
            return false;
        }

        @Override
        public String toString() {
            String rv;
            // api is shown only when set, as it is for rules built under an api key.
            if(TextUtils.isEmpty(api)){
                rv = "scope=" + scope;
            } else {
                rv = "scope=" + scope + ", api=" + api;
            }
            rv += ", condition=" + condition;
            return rv;
        }
    }

    /**
     * Single-use parser that walks pull-parser events and tracks the nesting fenmero-whitelist >
     * allowed or fenmero-whitelist > rules > allowed in a stage value. Attributes on rules and
     * allowed set the scope, api, param and format used for the rule created when the enclosing
     * allowed element closes.
     */
    private static class XmlLoader {
        private final Whitelist owner;
        /**
         * Context from the most recent rules or allowed start tag; an allowed element directly
         * under the root resets scope to default and drops api and param.
         */
        WhitelistScope currentScope = WhitelistScope.SCOPE_DEFAULT;
        String currentApi = null;
        WhitelistFormat currentFormat = WhitelistFormat.FORMAT_WILDCARDS;
        String currentParam = null;
        /**
         * Replaced on each start tag, so only text after the innermost start tag is kept.
         */
        StringBuilder textBuffer = null;
        WhiteListXmlParsingStage stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;
        XmlPullParser parser = Xml.newPullParser();

        XmlLoader(Whitelist owner) {
            this.owner = owner;
        }

        /**
         * While the stage is inside an allowed element, the trimmed text becomes one rule.
         * Api-scope rules with an api attribute go to apiRules under the lowercased 'api' or
         * 'api.param' key; everything else, including api-scope rules without api, goes to
         * scopeRules under the current scope. The stage then steps back one level.
         */
        private void endElement(){
            if(textBuffer != null){
                String data = textBuffer.toString().trim();
                switch(stage){
                    case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_ALLOWED:
                    case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES_ALLOWED:{
                        if(WhitelistScope.SCOPE_API == currentScope && currentApi != null) {
                            currentApi = currentApi.toLowerCase(Locale.getDefault());
                            StringBuilder sb = new StringBuilder(currentApi);
                            if(currentParam != null) {
                                currentParam = currentParam.toLowerCase(Locale.getDefault());
                                sb.append('.').append(currentParam);
                            }
                            String apiWithParam = sb.toString();
                            Vector<WhitelistRule> rules = owner.apiRules.get(apiWithParam);
                            if(rules == null) {
                                rules = new Vector<WhitelistRule>();
                                owner.apiRules.put(apiWithParam, rules);
                            }
                            rules.add(new WhitelistRule(currentScope, apiWithParam, data, currentFormat));
                        } else {
                            Vector<WhitelistRule> rules = owner.scopeRules.get(currentScope);
                            if (rules == null) {
                                rules = new Vector<WhitelistRule>();
                                owner.scopeRules.put(currentScope, rules);
                            }
                            rules.add(new WhitelistRule(currentScope, data, currentFormat));
                        }
                        break;
                    }

                    default:{
                        ;
                    }
                    break;
                }
                // Cleared so that the enclosing element's end tag, which has no fresh start tag,
                // adds no second rule.
                textBuffer = null;
            }

            // Each end tag moves the stage up one level, mirroring the transitions in
            // startElement.
            switch(stage) {
                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST: {
                    stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;
                    break;
                }
                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES:
                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_ALLOWED: {
                    stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST;
                    break;
                }
                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES_ALLOWED: {
                    stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES;
                    break;
                }

                default:{
                    ;
                }
                break;
            }
        }

        /**
         * Element names compare ignoring case after trimming. Unrecognised elements leave the
         * stage unchanged, and an allowed element counts only directly under fenmero-whitelist or
         * under rules.
         */
        private void startElement(){
            String elemName = parser.getName().trim();
            textBuffer = new StringBuilder();

            switch(stage){
                case WHITELIST_XML_PARSING_STAGE_ROOT:{
                    if("fenmero-whitelist".equalsIgnoreCase(elemName)){
                        stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST;
                    }
                    break;
                }

                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST:{
                    if("allowed".equalsIgnoreCase(elemName)){
                        currentScope = WhitelistScope.SCOPE_DEFAULT;
                        currentApi = null;
                        currentParam = null;
                        currentFormat = readFormat(parser);
                        stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_ALLOWED;

                    } else if("rules".equalsIgnoreCase(elemName)){
                        // api and param are read only for scope 'api'; other scopes clear them so
                        // values from an earlier rules element cannot carry over.
                        currentScope = WhitelistScope.fromValue(parser.getAttributeValue(null, "scope"));
                        if(WhitelistScope.SCOPE_API == currentScope) {
                            currentApi = parser.getAttributeValue(null, "api");
                            currentParam = parser.getAttributeValue(null, "param");
                        } else {
                            currentApi = null;
                            currentParam = null;
                        }
                        stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES;
                    }
                    break;
                }

                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES:{
                    if ("allowed".equalsIgnoreCase(elemName)) {
                        currentFormat = readFormat(parser);
                        stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES_ALLOWED;
                    }
                    break;
                }

                default:{
                    ;
                }
                break;
            }
        }

        /**
         * Text is kept only after a start tag has opened a buffer; text before the first tag or
         * after an end tag is dropped.
         */
        private void readText(){
            String data = parser.getText();

            if(data != null && textBuffer != null) {
                textBuffer.append(data);
            }
        }

        /**
         * Both maps are cleared before parsing, so a new file replaces all earlier rules. clear
         * turns false only when the loop reaches END_DOCUMENT; a missing file, malformed XML or a
         * read error discards every rule parsed so far. In every case a default scope without
         * rules then receives a single '*' wildcard rule, which matches any URI.
         */
        void parse(File file){

            FileReader is = null;
            boolean clear = true;
            owner.scopeRules.clear();
            owner.apiRules.clear();
            try {
                is = new FileReader(file);
                parser.setInput(is);

                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                        case XmlPullParser.END_DOCUMENT: {
                            break;
                        }

                        case XmlPullParser.START_TAG: {
                            startElement();
                            break;
                        }

                        case XmlPullParser.END_TAG: {
                            endElement();
                            break;
                        }

                        case XmlPullParser.TEXT: {
                            readText();
                            break;
                        }

                        default:{
                            break;
                        }

                    }
                    eventType = parser.next();
                }
                clear = false;
            } catch (FileNotFoundException ignored) {
            } catch (XmlPullParserException ignored) {
            } catch (IOException ignored) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            if (clear) {
                owner.scopeRules.clear();
                owner.apiRules.clear();
            }
            // Fall back to allowing everything when no default rules were loaded.
            Vector<WhitelistRule> defaultRules = owner.scopeRules.get(WhitelistScope.SCOPE_DEFAULT);
            if (defaultRules == null || defaultRules.isEmpty()) {
                if(defaultRules == null) {
                    defaultRules = new Vector<WhitelistRule>();
                }
                defaultRules.add(new WhitelistRule(WhitelistScope.SCOPE_DEFAULT, "*", WhitelistFormat.FORMAT_WILDCARDS));
                owner.scopeRules.put(WhitelistScope.SCOPE_DEFAULT, defaultRules);
            }
        }
    }

    /**
     * Parser nesting level: outside fenmero-whitelist, inside its body, in an allowed element
     * there, in a rules element, and in an allowed element inside rules.
     */
    private enum WhiteListXmlParsingStage{
        WHITELIST_XML_PARSING_STAGE_ROOT,
        WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST,
        WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_ALLOWED,
        WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES,
        WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES_ALLOWED,
    }
}
