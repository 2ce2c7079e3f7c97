/*
 * Supplies the Simplified Chinese texts for the dbdiff tool as a locale-specific
 * ListResourceBundle. One static table pairs each message key with its text, and getContents hands
 * that table to the ResourceBundle machinery, which looks the texts up by key when callers ask for
 * them. Keys are grouped by prefix: INFO_ holds the usage help, ERRM_ the error messages,
 * DIFFHEADER_ the headings of the difference report, the many *_TYPE_ keys the display names of
 * database object kinds, COMMENT_ the notes written into generated output, and MISC_ small
 * fragments. Lookup is by exact key, so each key must match the one the calling code asks for and
 * the one used in the other locale bundles.
 */
package sybase.dbcloud.dbdiff;

import java.util.ListResourceBundle;

/**
 * The _zh_CN suffix on the base name is what lets ResourceBundle.getBundle pick this class for the
 * zh_CN locale; a key absent from this table is then sought in the parent bundle chain, if there
 * is one.
 */
public class DbdiffResourceBundle_zh_CN extends ListResourceBundle {
    /**
     * Returns the shared static array itself rather than a copy; ListResourceBundle reads it to
     * build its key lookup, so the array's rows should not be altered at run time.
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is a two-element pair of a String key and its text. Numbered placeholders such as
     * {0} are filled by position from the caller's arguments, so a text may move them but must
     * keep every one. DIFFHEADER_ONLY_IN_DATABASE_N takes three values and
     * DIFFHEADER_DIFFERS_BETWEEN_DATABASES takes four. Every COMMENT_ entry takes one, as do most
     * ERRM_ entries, but ERRM_C1_AND_C2_MUST_BE_SPECIFIED, the two BOTH_ entries and
     * ERRM_UNHANDLED_STATEMENTS_DETECTED take none, and the *_TYPE_ names take none either. An
     * embedded \n splits a text over several output lines, and INFO_USAGE and the longer COMMENT_
     * notes are joined from concatenated pieces, where the leading "" + adds nothing to the value.
     * Option names such as -c1, -nogenerate and -up, and the SQL fragments quoted in the COMMENT_
     * texts, stay in their literal form because they are syntax the user types or the database
     * parses.
     */
    static final Object[][] contents = {
/////////// INFO_ ///////////
        {"INFO_USAGE",
         "用法:\n" +
         "    dbdiff [选项...]\n" +
         "选项:\n" +
         "  -c1 conn-string1    第一个数据库的连接字符串\n" +
         "  -c2 conn-string2    第二个数据库的连接字符串\n" +
         "  -d                  数据库之间差异的输出列表\n" +
         "  -f  outfile         输出文件(缺省为 diff.sql)\n" +
         "  -nogenerate         使用现有的 reload[N].sql\n" +
         "  -noclean            终止时不删除 reload[N].sql\n" +
         "  -s                  用于将第一个数据库转换为第二个数据库的输出 SQL 脚本(缺省)\n" +
         "  -up                 在比较数据库时包括口令\n"},

////////// ERRM_ ///////////
        {"ERRM_UNKNOWN_OPTION", "未知选项: '{0}'"},
        {"ERRM_C1_AND_C2_MUST_BE_SPECIFIED", "必须同时指定 -c1 和 -c2"},
        {"ERRM_BOTH_D_AND_S_SPECIFIED", "只能指定 -d 和 -s 中的一项"},
        {"ERRM_BOTH_NOGENERATE_AND_UP_SPECIFIED", "只能指定 -nogenerate 和 -up 中的一项"},
        {"ERRM_CANT_DELETE_RELOAD_SCRIPT", "无法删除重装脚本 '{0}'"},
        {"ERRM_CANT_GENERATE_RELOAD_SCRIPT", "无法生成重装脚本 '{0}'"},
        {"ERRM_CANT_WRITE_OUTPUT", "写入文件 '{0}' 时出错"},
        {"ERRM_UNHANDLED_STATEMENT", "数据库 {0} 中有未处理语句:"},
        {"ERRM_UNMATCHED_COMMENT", "数据库 {0} 中未处理的注释语句(无法找到相应的 CREATE <对象类型> 语句):"},
        {"ERRM_UNHANDLED_STATEMENTS_DETECTED", "检测到未处理的语句；请查看输出中的注释"},

////////// DIFFHEADER_ ///////////
        {"DIFFHEADER_ONLY_IN_DATABASE_N", "仅在数据库 {0} 中: {1} {2}"},
        {"DIFFHEADER_DIFFERS_BETWEEN_DATABASES", "{0} {1} 与 {2} {3} 不同"},

////////// TABLE_TYPE_ ///////////
        {"TABLE_TYPE_TABLE", "表"},
        {"TABLE_TYPE_GBLTEMP", "全局临时表"},
        {"TABLE_TYPE_PROXY", "代理表"},

////////// VIEW_TYPE_ ///////////
        {"VIEW_TYPE_VIEW", "视图"},
        {"VIEW_TYPE_MATVIEW", "实例化视图"},

////////// INDEX_TYPE_ ///////////
        {"INDEX_TYPE_PKEY", "主键"},
        {"INDEX_TYPE_FKEY", "外键"},
        {"INDEX_TYPE_UNIQUE", "唯一约束"},
        {"INDEX_TYPE_INDEX", "索引"},

////////// TXTINDEX_TYPE_ ///////////
        {"TXTINDEX_TYPE_TXTINDEX", "文本索引"},

////////// TXTCONFIG_TYPE_ ///////////
        {"TXTCONFIG_TYPE_TXTCONFIG", "文本配置对象"},

////////// TRIGGER_TYPE_ ///////////
        {"TRIGGER_TYPE_TRIGGER", "触发器"},

////////// PROC_TYPE_ ///////////
        {"PROC_TYPE_PROC", "过程"},
        {"PROC_TYPE_FUNC", "函数"},
        {"PROC_TYPE_REMPROC", "远程过程"},

////////// EVENT_TYPE_ ///////////
        {"EVENT_TYPE_EVENT", "事件"},

////////// DOMAIN_TYPE_ ///////////
        {"DOMAIN_TYPE_DOMAIN", "域"},

////////// SEQUENCEGEN_TYPE_ ///////////
        {"SEQUENCEGEN_TYPE_SEQUENCEGEN", "序列生成器"},

////////// VARIABLE_TYPE_ ///////////
        {"VARIABLE_TYPE_VARIABLE", "变量"},

////////// SPATIALREFSYS_TYPE_ ///////////
        {"SPATIALREFSYS_TYPE_SPATIALREFSYS", "空间参照系"},

////////// UNITOFMEASURE_TYPE_ ///////////
        {"UNITOFMEASURE_TYPE_UNITOFMEASURE", "测量单位"},

////////// EXTENV_TYPE_ ///////////
        {"EXTENV_TYPE_EXTENV", "外部环境"},

////////// EXTENVOBJ_TYPE_ ///////////
        {"EXTENVOBJ_TYPE_EXTENVOBJ", "外部环境对象"},

////////// JAVACLASS_TYPE_ ///////////
        {"JAVACLASS_TYPE_JAVACLASS", "Java 类"},

////////// JARFILE_TYPE_ ///////////
        {"JARFILE_TYPE_JARFILE", "Jar 文件"},

////////// USER_TYPE_ ///////////
        {"USER_TYPE_USER", "用户"},
        {"USER_TYPE_GROUP", "组"},
        {"USER_TYPE_PUBLISHER", "发布者"},
        {"USER_TYPE_REMOTE", "远程用户"},
        {"USER_TYPE_CONSOLIDATED", "统一用户"},
        {"USER_TYPE_ROLE", "角色"},
        {"USER_TYPE_USEREXTROLE", "扩展为角色的用户"},
        {"USER_TYPE_COMPATROLE", "兼容性角色"},
        {"USER_TYPE_SYSROLE", "系统角色"},
        {"USER_TYPE_SYSPRIV", "系统特权"},

////////// LOGINPOL_TYPE_ ///////////
        {"LOGINPOL_TYPE_LOGINPOL", "登录策略"},

////////// LOGINMAP_TYPE_ ///////////
        {"LOGINMAP_TYPE_INTEGRATED", "集成登录"},
        {"LOGINMAP_TYPE_KERBEROS", "Kerberos 登录"},

////////// LDAPSERVER_TYPE_ ///////////
        {"LDAPSERVER_TYPE_LDAPSERVER", "LDAP 服务器"},

////////// SRMSGTYPE_TYPE_ ///////////
        {"SRMSGTYPE_TYPE_SRMSGTYPE", "SQL Remote 消息类型"},

////////// MLUSER_TYPE_ ///////////
        {"MLUSER_TYPE_MLUSER", "MobiLink 用户"},

////////// PUB_TYPE_ ///////////
        {"PUB_TYPE_PUB", "发布"},

////////// SRSUB_TYPE_ ///////////
        {"SRSUB_TYPE_SRSUB", "SQL Remote 预订"},

////////// MLSUB_TYPE_ ///////////
        {"MLSUB_TYPE_MLSUB", "同步预订"},

////////// SYNCPROF_TYPE_ ///////////
        {"SYNCPROF_TYPE_SYNCPROF", "同步配置文件"},

////////// DBSPACE_TYPE_ ///////////
        {"DBSPACE_TYPE_DBSPACE", "Dbspace"},

////////// REMSERVER_TYPE_ ///////////
        {"REMSERVER_TYPE_REMSERVER", "远程服务器"},

////////// DIRSERVER_TYPE_ ///////////
        {"DIRSERVER_TYPE_DIRSERVER", "目录服务器"},

////////// EXTLOGIN_TYPE_ ///////////
        {"EXTLOGIN_TYPE_EXTLOGIN", "外部登录"},

////////// WEBSERVICE_TYPE_ ///////////
        {"WEBSERVICE_TYPE_WEBSERVICE", "Web 服务"},

////////// ODATAPRODUCER_TYPE_ ///////////
        {"ODATAPRODUCER_TYPE_ODATAPRODUCER", "OData 创建器"},

////////// CERTIFICATE_TYPE_ ///////////
        {"CERTIFICATE_TYPE_CERTIFICATE", "证书"},

////////// MUTEXSEMAPHORE_TYPE_ ///////////
        {"MUTEXSEMAPHORE_TYPE_MUTEX", "互斥"},
        {"MUTEXSEMAPHORE_TYPE_SEMAPHORE", "信号"},

////////// TIMEZONE_TYPE_ ///////////
        {"TIMEZONE_TYPE_TIMEZONE", "时区"},

////////// MIRRORSERVER_TYPE_ ///////////
        {"MIRRORSERVER_TYPE_MIRRORSERVER", "镜像服务器"},

////////// MIRROROPTION_TYPE_ ///////////
        {"MIRROROPTION_TYPE_MIRROROPTION", "镜像选项"},

////////// DBOPTION_TYPE_ ///////////
        {"DBOPTION_TYPE_DBOPTION", "数据库选项"},

////////// MESSAGE_TYPE_ ///////////
        {"MESSAGE_TYPE_MESSAGE", "消息"},

////////// COMMENT_ ///////////
        {"COMMENT_DATABASE_N", "数据库 {0}:"},
        {"COMMENT_MODIFYING_SERVER_LIMITED_SUPPORT", "" + 
         "只能为版本 17 和更高版本的数据库修改远程服务器 {0} 的只读属性\n" +
         "(\"ALTER SERVER ... [ READ ONLY [ [ ON ] | OFF ] ]\" 在版本 16 和更低版本中不受支持)"},
         {"COMMENT_MODIFYING_DBSPACE_NOT_SUPPORTED", "" + "无法修改 dbspace {0}\n（\"ALTER DBSPACE ...[ AS 文件名]\" 不受支持）"},
         {"COMMENT_MODIFYING_DOMAIN_NOT_SUPPORTED", "" + "无法修改域 {0}\n（\"ALTER DOMAIN ...[ 数据类型 [ [ NOT ] NULL ] [ DEFAULT 缺省值 ] [ CHECK ( 条件 ) ] ]\" 不受支持）"},
         {"COMMENT_MODIFYING_TABLE_NOT_SUPPORTED", "" + "无法修改表 {0} 的 dbspace\n（\"ALTER TABLE ...[ IN dbspace 名称 ]\" 不受支持）"},
         {"COMMENT_MODIFYING_GBLTEMPTABLE_NOT_SUPPORTED", "" + "无法修改全局临时表 {0} 的提交操作\n（\"ALTER TABLE ...[ ON COMMIT ...ROWS | NOT TRANSACTIONAL ] [ SHARE BY ALL ]\" 不受支持）"},
         {"COMMENT_MODIFYING_COLUMN_ORDER_NOT_SUPPORTED", "" + "无法对表 {0} 的列重新排序\n（\"ALTER TABLE ...ADD 列名 ... \" 仅将列添加到表的末尾）"},
         {"COMMENT_MODIFYING_PUBLICATION_NOT_SUPPORTED", "" + "无法修改发布 {0} 的同步类型\n（\"ALTER PUBLICATION ...[ WITH SCRIPTED UPLOAD | FOR DOWNLOAD ONLY ]\" 不受支持）"},

////////// MISC_ ///////////
        {"MISC_DEFAULT_PARENTHESIZED", "(缺省值)"},
    };
}
