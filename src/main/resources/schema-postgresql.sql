-- PostgreSQL schema of the SZOB server: psql -h 127.0.0.1 -U postgres -d <db> -f schema-postgresql.sql
-- Every SQL statement of the server code prepares against it (except the unused BazaDanych.dodajAlarmQ).
-- Use timestamp without time zone: BazaDanych.zapytanieOZdarzenia puts literal JVM-zone times into SQL.
-- Columns of type bytea hold BaseObject.toByteArray() blobs (Params, Param, BaseObjectV, Uzytkownik data).

-- users and rights: Serwer.login/pobierzDaneUzy/getUzyAgent, KlientManager, REST keys (typ 6, haslo = key)
CREATE TABLE uzytkownik (nruzy integer PRIMARY KEY, login varchar(50), haslo varchar(64), imie varchar(50),
  nazwisko varchar(50), telefon varchar(20), email varchar(100), status integer, grupa integer DEFAULT 0,
  typ smallint DEFAULT 3, badlog timestamp, lastlog timestamp, inne bytea);
CREATE TABLE prawa (typupr smallint NOT NULL, idupr varchar(40), nruzy integer NOT NULL);
-- session-key login (Serwer.zalogowany); nothing in the code inserts here
CREATE TABLE zalogowani (id varchar(40), nruzy integer, login varchar(50), haslo varchar(64), status integer,
  time timestamp, nrkli integer);
-- agent presence (Serwer.baza)
CREATE TABLE agenty (nazwa text, lacze text, obecny boolean, data timestamp);

-- object / link / action configuration (BazaDanych.zapiszKonfObiektu, rozeslijObiekty; licence count)
CREATE TABLE obiekt (nrob integer PRIMARY KEY, kod varchar(20), nazwa varchar(255), typ varchar(100), konf bytea,
  st boolean DEFAULT false, kol boolean DEFAULT true, rodzaj smallint DEFAULT 0 NOT NULL,
  status smallint DEFAULT 0 NOT NULL, grupa integer DEFAULT 0, archiwum integer DEFAULT 0 NOT NULL,
  agent varchar(50), utw timestamp, zm timestamp, us timestamp, p1 varchar(255), p2 varchar(255),
  p3 varchar(255), p4 varchar(255), p5 varchar(255), p6 varchar(255), w1 integer, w2 integer, w3 integer,
  lacze integer, harm bytea, obiekty bytea, okres bigint DEFAULT 0);

-- value archive (skryba Skryba; stan/sklep/data only for Skryba3 and SkrybaMIG)
CREATE TABLE archiwum0 (nrob integer NOT NULL, czas timestamp NOT NULL, zrodlo smallint DEFAULT 0 NOT NULL,
  typw smallint DEFAULT 0 NOT NULL, w integer, w2 bytea,
  stan integer, sklep varchar(8), data date,
  PRIMARY KEY (nrob, czas));
-- module state archive (ArchiwumM)
CREATE TABLE archiwumm (nrmo integer NOT NULL, czas timestamp NOT NULL, p smallint DEFAULT 0 NOT NULL,
  typw smallint DEFAULT 0 NOT NULL, w integer, w2 bytea, PRIMARY KEY (nrmo, czas, p));
-- journal (SystemEvent: typ = typZd, poziom = level, p3 = Params blob)
CREATE TABLE dziennik (czas timestamp NOT NULL, typ smallint DEFAULT 0 NOT NULL, poziom smallint DEFAULT 0,
  status smallint DEFAULT 0, flagi smallint DEFAULT 0, nrkli integer NOT NULL, nruzy integer NOT NULL,
  nrob integer DEFAULT 0 NOT NULL, tresc text, p1 integer, p2 integer, p3 bytea);
CREATE INDEX dziennik_czas ON dziennik(czas);
-- alarms (modul/Alarmy, BazaDanych)
CREATE TABLE alarm (nral serial PRIMARY KEY, rodzaj smallint DEFAULT 0 NOT NULL, typ smallint DEFAULT 0 NOT NULL,
  poziom smallint DEFAULT 0 NOT NULL, czas timestamp NOT NULL, odczyt timestamp, waznosc timestamp,
  zmiana timestamp, tresc text, zrodlo text, komentarz text, nrob integer DEFAULT 0, grob integer DEFAULT 0,
  nrmo integer DEFAULT 0, nruzy integer DEFAULT 0, status smallint DEFAULT 0 NOT NULL,
  statuspow smallint DEFAULT 0 NOT NULL, flagi smallint DEFAULT 0 NOT NULL,
  flagiuzy smallint DEFAULT 0 NOT NULL, w bytea);

-- groups (pl.garnetra.Grupa, REST /clients/register)
CREATE TABLE grupa (nrgr serial PRIMARY KEY, nazwa varchar(50) NOT NULL, opis varchar(50),
  typ smallint DEFAULT 0 NOT NULL, status smallint DEFAULT 0 NOT NULL, grupa integer DEFAULT 0,
  lp smallint DEFAULT 0, p1 integer DEFAULT 0, p2 integer DEFAULT 0, p3 text, p4 bytea, nazwa_ws text,
  obiekty bytea, CONSTRAINT un_nazwa UNIQUE (typ, status, nazwa));
-- report sums cache (modul/Raporty; typ = period 1..5 + 10 * aggregate)
CREATE TABLE sumy (obj integer NOT NULL, czas timestamp NOT NULL, typ smallint DEFAULT 0 NOT NULL,
  suma integer NOT NULL, status smallint, PRIMARY KEY (typ, obj, czas));

-- SMS journal of modul/ModemGSM (sms_we incoming, sms_wy sent, sms_na waiting for resend)
CREATE TABLE sms_na (adr varchar(20), tekst text, data timestamp, data_wz timestamp, typ varchar(10),
  modul varchar(20), nruzy integer, zrodlo varchar(20));
CREATE TABLE sms_we (id integer, adr varchar(20), tekst text, data timestamp, typ varchar(10),
  modul varchar(20), data_org varchar(20), nr integer, status smallint);
CREATE TABLE sms_wy (id integer, adr varchar(20), tekst text, data timestamp, data_wy timestamp,
  typ varchar(10), modul varchar(20), nruzy integer, status smallint, blad varchar(50) DEFAULT NULL,
  nr integer, zrodlo varchar(20) DEFAULT NULL);

-- e-mail journal of modul/Email (email sent, email_na failed / waiting)
CREATE TABLE email (nrema serial PRIMARY KEY, nruzy integer, temat text, adresat varchar(255), status integer,
  blad text, data timestamp, data_wy timestamp);
CREATE TABLE email_na (nrema serial PRIMARY KEY, nruzy integer, temat text, tresc text, adresat varchar(255),
  status integer, blad text, data timestamp, data_wz timestamp);

-- Created by the code itself on first use (rest/LicznikiKonfiguracjaHistoria), listed for reference:
-- m_historia_konfiguracji (czas timestamptz, nrob integer, typ ..., uzy ..., konfig text, info text, PRIMARY KEY (czas, nrob))
