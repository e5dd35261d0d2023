-- Source of boc_branch.db (the branch locator database, fetched from the BranchDB address of getAppConfig.do).
CREATE TABLE Region (id INTEGER PRIMARY KEY, name_en TEXT, name_zht TEXT, name_zhs TEXT, display_order INTEGER);
CREATE TABLE District (id INTEGER PRIMARY KEY, region_id INTEGER, name_en TEXT, name_zht TEXT, name_zhs TEXT, display_order INTEGER);
CREATE TABLE Branch (id INTEGER PRIMARY KEY, bocbranchid INTEGER, region_id INTEGER, district_id INTEGER,
  longtitude REAL, latitude REAL, cnLongtitude REAL, cnLatitude REAL,
  name_en TEXT, name_zht TEXT, name_zhs TEXT, address_en TEXT, address_zht TEXT, address_zhs TEXT,
  phone TEXT, fax TEXT, officehour_en TEXT, officehour_zht TEXT, officehour_zhs TEXT, display_order INTEGER);
CREATE TABLE Feature (id INTEGER PRIMARY KEY, code TEXT, name_en TEXT, name_zht TEXT, name_zhs TEXT, display_order INTEGER);
CREATE TABLE BranchFeature (branch_id INTEGER, service_id TEXT, "order" INTEGER);
INSERT INTO Region VALUES (1,'Hong Kong Island','香港島','香港岛',1),(2,'Kowloon','九龍','九龙',2);
INSERT INTO District VALUES (1,1,'Central','中環','中环',1),(2,1,'Wan Chai','灣仔','湾仔',2),(3,2,'Mong Kok','旺角','旺角',1);
INSERT INTO Branch VALUES
 (1,101,1,1,114.1589,22.2799,114.1640,22.2772,'Central Branch','中環分行','中环分行','1 Garden Road, Central','中環花園道1號','中环花园道1号','2826 6888','2810 5963','Mon-Fri 9:00-17:00','星期一至五 9:00-17:00','星期一至五 9:00-17:00',1),
 (2,102,1,2,114.1722,22.2776,114.1770,22.2750,'Wan Chai Branch','灣仔分行','湾仔分行','88 Hennessy Road, Wan Chai','灣仔軒尼詩道88號','湾仔轩尼诗道88号','2527 1111','2527 2222','Mon-Fri 9:00-17:00','星期一至五 9:00-17:00','星期一至五 9:00-17:00',2),
 (3,103,2,3,114.1694,22.3193,114.1740,22.3170,'Mong Kok Branch','旺角分行','旺角分行','589 Nathan Road, Mong Kok','旺角彌敦道589號','旺角弥敦道589号','2332 0000','2332 1111','Mon-Sat 9:00-17:00','星期一至六 9:00-17:00','星期一至六 9:00-17:00',3),
 (4,104,2,3,114.1710,22.3180,114.1755,22.3160,'Mong Kok ATM Centre','旺角自動櫃員機中心','旺角自动柜员机中心','600 Nathan Road, Mong Kok','旺角彌敦道600號','旺角弥敦道600号','','','24 hours','24小時','24小时',4);
INSERT INTO Feature VALUES (9,'F09','Wealth Management','理財服務','理财服务',1),(10,'F10','Safe Deposit Box','保管箱','保管箱',2),(12,'F12','Wheelchair Access','輪椅通道','轮椅通道',3),(1,'F01','Foreign Currency','外幣兌換','外币兑换',4),(4,'F04','Banknote reservation','預約外幣鈔票','预约外币钞票',5);
INSERT INTO BranchFeature VALUES (1,'F09',1),(1,'F10',2),(1,'F04',3),(2,'F12',1),(3,'F01',1),(3,'F09',2);
