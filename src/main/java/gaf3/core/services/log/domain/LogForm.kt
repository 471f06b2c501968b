/*
 * Holds one operation-log record; every field may be null, and LogService.create copies all eleven
 * into gaf_log columns.
 */
package gaf3.core.services.log.domain

/**
 * 操作日志记录
 */
class LogForm {
    var logType: String? = null
    var module: String? = null
    var event: String? = null
    var action: String? = null
    var target: String? = null
    var param: String? = null
    var result: String? = null
    var userAcct: String? = null
    var userName: String? = null
    var userIp: String? = null
    var detail: String? = null
}
