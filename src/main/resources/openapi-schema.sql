-- Tables the module's SQL reads and writes (H2; one database for every route).
CREATE TABLE IF NOT EXISTS t_openapi_queue (fid bigint primary key, ftype int, fqueue varchar(255), fdata clob, fstatus varchar(255), fpriority int, fscheduletime timestamp, fdeliverycount int, fqueuetag varchar(255), freqid bigint, fcreatetime timestamp, fctx clob, ferrmsg varchar(400), fremark varchar(255), fstarttime timestamp, fmodifytime timestamp, fdeliveryhost varchar(255));
CREATE TABLE IF NOT EXISTS t_openapi_queue_worker (fid bigint primary key, fhost varchar(255), factiveat timestamp);
CREATE TABLE IF NOT EXISTS t_openapi_asyncdata (fid bigint primary key, fcreatetime timestamp, fapitype varchar(255), fstatus varchar(255), fexecutetime timestamp);
CREATE TABLE IF NOT EXISTS t_openapi_common (fid bigint primary key, fcomkey varchar(255), fcomvalue clob, fdesc varchar(255), ftype int, fenable char(1), fmodifytime timestamp);
CREATE TABLE IF NOT EXISTS t_openapi_statdata_sum (ftype int, ftime bigint, fcnt bigint, fsuccesscnt bigint, fbillcnt bigint);
CREATE TABLE IF NOT EXISTS t_open_apibodyentry (fid bigint, fparamname varchar(255), fobjpropname varchar(255));
CREATE TABLE IF NOT EXISTS t_open_apiservice (fid bigint primary key, furlformat varchar(255));
CREATE TABLE IF NOT EXISTS t_open_rule_config (fid bigint primary key, fnumber varchar(255), fmasterid bigint, fresourcetype varchar(255), fcount int, fcontrolbehavior int, fstrategy varchar(255), fgrade varchar(255), fstatinterval int);
CREATE TABLE IF NOT EXISTS t_open_rule_config_detail (fentryid bigint primary key, fid bigint, fresource varchar(255), fthirdid bigint, fapiid bigint, fappname varchar(255), flimitapp varchar(255));
CREATE TABLE IF NOT EXISTS t_openapi_log_data (fapiid bigint, furl varchar(255), fopdate timestamp, ftimecost int);
CREATE TABLE IF NOT EXISTS t_open_cert_signing_request (fid bigint primary key, fnumber varchar(255), fcompany varchar(255), fcountry varchar(255), fname varchar(255), fstatus char(1), fthirdid bigint, fcreatorid bigint, fmodifierid bigint, fmodifytime timestamp);
CREATE TABLE IF NOT EXISTS t_open_certificate (fid bigint primary key, fnumber varchar(255), fpublickey clob, fprivatekey clob, fcertificatetype varchar(255), fcsrid bigint, fstatus char(1), fcreatorid bigint, fmodifierid bigint, fmodifytime timestamp);
CREATE TABLE IF NOT EXISTS t_open_cert_authoriz (fid bigint primary key, fnumber varchar(255), fcertificateid bigint, fissuer varchar(255), fstarttime timestamp, fendtime timestamp, fcsrid bigint, fcertificatetype varchar(255), fstatus char(1), fcreatorid bigint, fmodifierid bigint, fmodifytime timestamp);
CREATE TABLE IF NOT EXISTS t_open_certificate_use (fid bigint primary key, fthirdid bigint, fcaid bigint, fcertificatetype varchar(255), fcsrid bigint, fcertificateid bigint, fstatus char(1), fcreatorid bigint, fmodifierid bigint, fmodifytime timestamp);
CREATE TABLE IF NOT EXISTS t_openapi_statdata (fdate timestamp not null, fapiid bigint not null, fthirdid bigint not null, fcnt bigint, fsuccesscnt bigint, ftimecost bigint, fbillcnt bigint, primary key (fdate, fapiid, fthirdid));
