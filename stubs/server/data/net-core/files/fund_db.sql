-- Source of fund.db (the fund search database, fetched from the FundDb address of getAppConfig.do).
CREATE TABLE fund (FNDCD TEXT PRIMARY KEY, FNDHSE_CD TEXT, FNDNM_E TEXT, FNDNM_C TEXT, FNDNM_S TEXT, CUR TEXT, NAV TEXT, NAVDT TEXT);
INSERT INTO fund VALUES
 ('F1001','AMC01','Asia Equity Fund','亞洲股票基金','亚洲股票基金','USD','12.34','2026-12-11'),
 ('F1002','AMC01','Global Bond Fund','環球債券基金','环球债券基金','USD','9.87','2026-12-11'),
 ('F1003','AMC02','Hong Kong Equity Fund','香港股票基金','香港股票基金','HKD','105.20','2026-12-11'),
 ('F1004','AMC03','China Growth Fund','中國增長基金','中国增长基金','CNY','3.21','2026-12-10');
