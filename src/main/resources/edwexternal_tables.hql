-- Hive tables of the average loss reserves load. Both reserve tables hold the columns, order and
-- types of the frame that Avg_Rsrvs_LF_For_Busns writes: every insert goes by position.
CREATE DATABASE IF NOT EXISTS edwexternal;

-- Test table: written by Avg_Rsrvs_LF_For_Busns and Avg_Rsrvs_LF_For_Busns_Aliter, read by Avg_Rsrvs_LF_Load.
CREATE TABLE IF NOT EXISTS edwexternal.plcy_averagereserveamts_test (
  mco string, asl int, causeofloss string, avgrsvmethod string, loss_resv double, exp_resv double,
  avgrsvgrp string, loss_cause_limit string, glbigrp string, ageofloss string,
  ingestion_date date, effective_date date, expiration_date date, load_dts timestamp,
  row_id int, source_system string)
PARTITIONED BY (ingestion_yyyymm int)
STORED AS ORC;

-- Final table: written by Avg_Rsrvs_LF_Load, read by the other two for last month's rows and max(row_id).
CREATE TABLE IF NOT EXISTS edwexternal.plcy_averagereserveamts (
  mco string, asl int, causeofloss string, avgrsvmethod string, loss_resv double, exp_resv double,
  avgrsvgrp string, loss_cause_limit string, glbigrp string, ageofloss string,
  ingestion_date date, effective_date date, expiration_date date, load_dts timestamp,
  row_id int, source_system string)
PARTITIONED BY (ingestion_yyyymm int)
STORED AS ORC;

-- Stat table: one row a run of each job, in the order of the jobs' statDF tuple.
CREATE TABLE IF NOT EXISTS edwexternal.plcy_run_stat (
  run_name string, ingestion_dttm string, layer_name string, start_time string, end_time string,
  total_run_time string, asl_csv_cnt int, ytc_src_cnt int, avg_tgt_cnt int, run_status string,
  run_yyyymm int, description string)
STORED AS ORC;
