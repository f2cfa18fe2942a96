-- Creates the example's H2 database (see README): the loader's tables, a table of people and the
-- config row of the extraction type 'people'.
runscript from 'classpath:/com/datastax/dsegraphloader/impl/input/database/tables.sql';
create table PEOPLE (NAME varchar2(50), AGE number(3), UPDATED date);
insert into PEOPLE values ('ann', 31, to_date('2026-03-01', 'yyyy-mm-dd'));
insert into PEOPLE values ('ben', 25, to_date('2026-04-01', 'yyyy-mm-dd'));
insert into B_DSE_LOADER_CONFIG values ('people', '1', to_date('2025-01-01', 'yyyy-mm-dd'), to_date('2026-01-01', 'yyyy-mm-dd'));
