-- Stand-in for the GOLD ERP's customer registry (not the ERP itself): its customers as a table of the local
-- database, reached by YB as gartenix connection 3, whose named statement Gold.customerSearch answers YB's
-- command 1019 (telbeFen.CustomerSearch, device option bl_get_cust_from_3rd_party). Columns are the JSON keys
-- of importexport.GoldCustomer. Loaded by db/setup.sh.
CREATE SCHEMA gold;
CREATE TABLE gold.customer (id integer PRIMARY KEY, codintm varchar(20), cognome varchar(50), nome varchar(50),
  cfis varchar(16), piva varchar(13), codipa varchar(20), indirizzo11 varchar(50), cap1 varchar(5), citta1 varchar(50),
  provincia1 varchar(2));
INSERT INTO gold.customer VALUES
  (1, 'G0001', 'Rossi', 'Mario', 'RSSMRA80A01F205X', NULL, NULL, 'Via Torino 5', '20123', 'Milano', 'MI'),
  (2, 'G0002', 'Bianchi Srl', '', NULL, 'IT01234567890', 'UFX2B7', 'Corso Italia 12', '10121', 'Torino', 'TO'),
  (3, 'G0003', 'Rossini', 'Anna', 'RSSNNA75B41H501Y', NULL, NULL, 'Via Appia 30', '00179', 'Roma', 'RM');

INSERT INTO system.db_connections VALUES (3, 'jdbc:postgresql://database/Elvis?user=elvispos', NULL, 'SERVER', true);
INSERT INTO system.db_entities VALUES ('Gold', 'Gold', NULL);
INSERT INTO system.db_operations (sz_entity_name, sz_op_name, sz_op_nick, sz_component_name, sz_type_name, n0_db_connection, sz_op_sql_code)
VALUES ('Gold', 'customerSearch', 'customerSearch', 'SERVER', 'SELECT', 3, 'SELECT array_to_json(array_agg(row_to_json(c))) FROM
  (SELECT * FROM gold.customer WHERE concat_ws('' '', codintm, cognome, nome, cfis, piva) ILIKE ''%'' || :<search> || ''%'' ORDER BY id) c');
