-- Stand-in for the column-store database's catalog, laid over PostgreSQL for the tests and the
-- example: three UP nodes (reached at their export addresses), the catalog views this code
-- queries, MaxClientSessions, and a hash() whose values lie in [0, 2^63).
SET client_min_messages = warning;
CREATE SCHEMA IF NOT EXISTS v_catalog;

DROP TABLE IF EXISTS v_catalog.nodes;
CREATE TABLE v_catalog.nodes (node_name VARCHAR, node_address VARCHAR, export_address VARCHAR, node_state VARCHAR);
INSERT INTO v_catalog.nodes VALUES
  ('v_testdb_node0001', '127.0.1.1', '127.0.0.1', 'UP'),
  ('v_testdb_node0002', '127.0.1.2', '127.0.0.2', 'UP'),
  ('v_testdb_node0003', '127.0.1.3', '127.0.0.3', 'UP');

DROP TABLE IF EXISTS v_catalog.configuration_parameters;
CREATE TABLE v_catalog.configuration_parameters (parameter_name VARCHAR, current_value VARCHAR);
INSERT INTO v_catalog.configuration_parameters VALUES ('MaxClientSessions', '50');

CREATE OR REPLACE VIEW v_catalog.schemata AS SELECT nspname::VARCHAR AS schema_name FROM pg_namespace;

CREATE OR REPLACE VIEW v_catalog.tables AS
  SELECT n.nspname::VARCHAR AS table_schema, c.relname::VARCHAR AS table_name, c.relpersistence = 't' AS is_temp_table
  FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace WHERE c.relkind IN ('r', 'p');

CREATE OR REPLACE VIEW v_catalog.views AS
  SELECT schemaname::VARCHAR AS table_schema, viewname::VARCHAR AS table_name FROM pg_views;

-- Every table has one segmented super projection, hashed on its first column.
CREATE OR REPLACE VIEW v_catalog.projections AS
  SELECT t.table_schema AS projection_schema, t.table_name AS anchor_table_name,
         true AS is_super_projection, true AS is_segmented,
         'hash(' || (SELECT quote_ident(a.attname) FROM pg_attribute a
                     WHERE a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped
                     ORDER BY a.attnum LIMIT 1) || ')' AS segment_expression
  FROM v_catalog.tables t
  JOIN pg_namespace n ON n.nspname = t.table_schema
  JOIN pg_class c ON c.relnamespace = n.oid AND c.relname = t.table_name;

CREATE OR REPLACE FUNCTION v_catalog.hash(anyelement) RETURNS BIGINT AS
  $$ SELECT hashtextextended(COALESCE($1::TEXT, '<null>'), 0) & 9223372036854775807 $$
  LANGUAGE SQL IMMUTABLE;

ALTER DATABASE testdb SET search_path = "$user", public, v_catalog;
