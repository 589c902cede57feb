-- The four identity-manager tables that OIMFetchlet's RMSQL reads: a server type (svd), a server
-- of that type (svr), the property fields of the type (spd) and their values (svp). Each remote
-- manager has a type row of its own, so its two values ("Service Name", "URL", enciphered with
-- tcCryptoUtil) are tied to it through spd.
create table svd (svd_key int primary key, svd_svr_type varchar(64));
create table svr (svr_key int primary key, svr_name varchar(64), svd_key int);
create table spd (spd_key int primary key, svd_key int, spd_field_name varchar(64));
create table svp (svp_key int primary key, spd_key int, svp_field_value varchar(512));
