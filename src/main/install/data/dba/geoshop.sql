-- Tables that the server writes with LOG_LOGIN=ON (gs_login) and ORDER_TO_DB=ON (gs_order);
-- run by the JDBC_SOURCE URL's INIT whenever the server opens the database.
CREATE TABLE IF NOT EXISTS gs_login (geoshop_sessionid INT, login_time VARCHAR(30), logout_time VARCHAR(30),
   elapsed_time BIGINT, geoshop_user VARCHAR(255), name1 VARCHAR(255), name2 VARCHAR(255), adr1 VARCHAR(255),
   adr2 VARCHAR(255), zip VARCHAR(255), city VARCHAR(255), country VARCHAR(255), tel VARCHAR(255),
   fax VARCHAR(255), email VARCHAR(255), remark VARCHAR(4000));
CREATE TABLE IF NOT EXISTS gs_order (OrderNo INT, OrderDate INT, OrderTime VARCHAR(30), OrderState VARCHAR(30),
   GS_User VARCHAR(255), GS_File VARCHAR(4000), RangeMin VARCHAR(255), RangeMax VARCHAR(255), Topics VARCHAR(4000),
   Language VARCHAR(10), Name1 VARCHAR(255), Name2 VARCHAR(255), Adr1 VARCHAR(255), Adr2 VARCHAR(255), ZIP VARCHAR(255),
   City VARCHAR(255), Country VARCHAR(255), Tel VARCHAR(255), Fax VARCHAR(255), EMail VARCHAR(255), Product VARCHAR(255),
   Shipping VARCHAR(30), OrderSize BIGINT, Remark VARCHAR(4000), Price DOUBLE);
