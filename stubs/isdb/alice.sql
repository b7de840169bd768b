-- Stand-in for the host groupware's account views in the program's own database (hibiki):
-- SYN_HBK_ACCOUNT (one row per member and group, columns of AliceDAO.HBK_ACCOUNT_COLUMNS) and
-- SYN_HBK_ALICE (LIST_KEY, LIST_ID, ACCOUNT_ID: the account lists that Alice reads by key), as views
-- over the isdb stand-in tables. scripts/database.sh creates them, naming the isdb copy to read.
-- Each list follows the isdb query that InsuiteAccountDAO runs for it when Alice is off.

CREATE OR REPLACE VIEW SYN_HBK_ACCOUNT AS
SELECT m.MID ACCOUNT_ID, 1 TYPE, m.PRIMARY_GID,
  CASE m.TYPE WHEN 1 THEN 0 WHEN 3 THEN 1 WHEN 5 THEN 5 ELSE 8 END STATUS,
  m.SORT_LEVEL SORT_ORDER, m.USER_ID LOGIN_ID, m.PASS PASSWORD, m.EMAIL, 0 PERMIT, m.USER_LANG LANG,
  m.TIMEZONE, m.SORT_LEVEL ORDINAL, m.NAME, m.KANA, m.NOTE DESCRIPTION, ja.NAME NAME_JA,
  ja.NOTE DESCRIPTION_JA, en.NAME NAME_EN, en.NOTE DESCRIPTION_EN, zh.NAME NAME_ZH, zh.NOTE DESCRIPTION_ZH
FROM isdb.IS_MEMBER m LEFT JOIN isdb.IS_MEMBER_JA ja ON ja.MID = m.MID
  LEFT JOIN isdb.IS_MEMBER_EN en ON en.MID = m.MID LEFT JOIN isdb.IS_MEMBER_ZH zh ON zh.MID = m.MID
UNION ALL
SELECT g.GID, CASE g.TYPE WHEN 1 THEN 2 WHEN 2 THEN 3 WHEN 3 THEN 4 WHEN 4 THEN 3 WHEN 9 THEN 9 ELSE 0 END,
  g.PARENT, CASE WHEN g.TYPE IN (1, 2, 3, 9) THEN 0 ELSE 8 END,
  CASE g.TYPE WHEN 3 THEN g.GRADE ELSE g.SORT_LEVEL END, NULL, NULL, NULL, g.PERMIT, NULL, NULL,
  CASE g.TYPE WHEN 3 THEN g.GRADE ELSE g.SORT_LEVEL END, g.NAME, g.KANA, NULL, ja.NAME, NULL, en.NAME, NULL,
  zh.NAME, NULL
FROM isdb.IS_GROUP g LEFT JOIN isdb.IS_GROUP_JA ja ON ja.GID = g.GID
  LEFT JOIN isdb.IS_GROUP_EN en ON en.GID = g.GID LEFT JOIN isdb.IS_GROUP_ZH zh ON zh.GID = g.GID;

CREATE OR REPLACE VIEW SYN_HBK_ALICE AS
WITH RECURSIVE
  -- direct lower accounts: groups under a group, its members, project member groups
  lower1 (UP, DOWN) AS (
    SELECT PARENT, GID FROM isdb.IS_GROUP WHERE GID >= 2000010
    UNION SELECT gm.GID, gm.MID FROM isdb.IS_GROUP_MEMBER gm JOIN isdb.IS_MEMBER m ON m.MID = gm.MID
      WHERE gm.ATTR IN (1, 2) AND m.TYPE IN (1, 3, 4)
    UNION SELECT gm.GID, gm.MID FROM isdb.IS_GROUP_MEMBER gm JOIN isdb.IS_GROUP g ON g.GID = gm.MID
      WHERE gm.ATTR = 5),
  lower0 (UP, DOWN) AS (SELECT UP, DOWN FROM lower1
    UNION SELECT l.UP, d.DOWN FROM lower0 l JOIN lower1 d ON d.UP = l.DOWN),
  -- direct upper groups: a member's groups (projects with condition 1 only), a group's parent
  upper1 (COND, DOWN, UP) AS (
    SELECT c.COND, gm.MID, gm.GID FROM isdb.IS_GROUP_MEMBER gm JOIN isdb.IS_GROUP g ON g.GID = gm.GID
      JOIN (SELECT 1 COND UNION SELECT 2) c ON g.TYPE IN (1, 2, 3) OR c.COND = 1
      WHERE gm.ATTR IN (1, 2) AND gm.MID < 2000000
    UNION SELECT c.COND, p.GID, p.REAL_GID FROM isdb.IS_GROUP_PATH p JOIN isdb.IS_GROUP g ON g.GID = p.REAL_GID
      JOIN (SELECT 1 COND UNION SELECT 2) c ON g.TYPE IN (1, 2, 3, 9) OR c.COND = 1
      WHERE p.ATTR = 'D'),
  upper0 (COND, DOWN, UP) AS (SELECT COND, DOWN, UP FROM upper1
    UNION SELECT u.COND, u.DOWN, p.UP FROM upper0 u JOIN upper1 p ON p.DOWN = u.UP AND p.COND = u.COND),
  superior (KIND, GID, MID) AS (
    SELECT 'princp', e.GID, m.MID FROM isdb.IS_GROUP_EXT e
      JOIN isdb.IS_MEMBER m ON FIND_IN_SET(m.MID, SUBSTRING_INDEX(e.TEXTAREA09, ';', 1))
    UNION SELECT 'proxy', e.GID, m.MID FROM isdb.IS_GROUP_EXT e
      JOIN isdb.IS_MEMBER m ON e.TEXTAREA09 LIKE '%;%'
        AND FIND_IN_SET(m.MID, SUBSTRING_INDEX(e.TEXTAREA09, ';', -1)))
SELECT 'sub-1' LIST_KEY, UP LIST_ID, DOWN ACCOUNT_ID FROM lower1
UNION SELECT 'sub-0', UP, DOWN FROM lower0
UNION SELECT CONCAT('sup-1-', COND), DOWN, UP FROM upper1
UNION SELECT CONCAT('sup-0-', COND), DOWN, UP FROM upper0
UNION SELECT 'admin', MID, GID FROM isdb.IS_GROUP_MEMBER WHERE ATTR IN (3, 4, 6)
UNION SELECT 'myadm', GID, MID FROM isdb.IS_GROUP_MEMBER WHERE ATTR IN (3, 4, 6)
UNION SELECT 'asnpj', MID, GID FROM isdb.IS_GROUP_MEMBER WHERE TYPE = 2 AND ATTR = 5
UNION SELECT 'pmymb', PARENT, GID FROM isdb.IS_GROUP WHERE TYPE IN (1, 2, 3)
UNION SELECT KIND, GID, MID FROM superior
UNION SELECT CONCAT(KIND, '_for'), MID, GID FROM superior;
