create table if not exists gaf_log (
    id         bigint auto_increment primary key,
    log_type   varchar(64),
    module     varchar(64),
    event      varchar(64),
    action     varchar(64),
    target     varchar(255),
    param      varchar(2000),
    result     varchar(16),
    user_acct  varchar(64),
    user_name  varchar(64),
    user_ip    varchar(64),
    detail     varchar(4000),
    created_at timestamp default current_timestamp
);
