/*
 * Stores operation-log records through JdbcTemplate, inserting one gaf_log row for each create
 * call.
 */
package gaf3.core.services.log.service

import gaf3.core.services.log.domain.LogForm

import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

/**
 * 操作日志服务：记录写入 gaf_log 表（见 schema.sql）
 */
@Service
class LogService(private val jdbc: JdbcTemplate) {

    fun create(form: LogForm) {
        // The placeholders bind by position, so the arguments must follow the column list's order;
        // null fields become SQL NULL.
        jdbc.update(
            "insert into gaf_log (log_type, module, event, action, target, param, result, user_acct, user_name, user_ip, detail)" +
                " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            form.logType, form.module, form.event, form.action, form.target, form.param,
            form.result, form.userAcct, form.userName, form.userIp, form.detail
        )
    }
}
