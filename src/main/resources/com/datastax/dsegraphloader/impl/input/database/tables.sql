-- Tables of the database mode (Executable, LoadingSuccessUpdateImpl), in Oracle's dialect.
-- B_DSE_LOADER_CONFIG: one row per extraction type with its status and its last window.
create table B_DSE_LOADER_CONFIG (
    ZLCQ_TYPE varchar2(100) primary key,
    ZLCQ_ZT varchar2(10),
    ZLCQ_KSSJ date,
    ZLCQ_JSSJ date
);

-- B_DSE_LOADER_LOG: one row per run, with its counts, or its error on failure.
create table B_DSE_LOADER_LOG (
    CATEGORY varchar2(100),
    ZLCQ_TYPE varchar2(100),
    ZLCQ_ZT varchar2(10),
    ZLCQ_KSSJ date,
    ZLCQ_JSSJ date,
    VERTICES number(19),
    EDGES number(19),
    PROPERTIES number(19),
    ANONYMOUS number(19),
    TOTAL number(19),
    FAILURES number(10),
    TOTALTIME number(19),
    ERROR clob
);
