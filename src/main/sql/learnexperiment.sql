-- Source of assets/learnexperiment.sqlite, the database that DataBaseHelper copies on first run.
-- The build runs: sqlite3 target/assets/learnexperiment.sqlite < src/main/sql/learnexperiment.sql
-- English texts of terms, sections and lessons live in the string resources termino<id>,
-- apartado<id> and leccion<id>; the ingles column keeps the English text for search.
PRAGMA user_version = 13;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE actualizacion (id INTEGER PRIMARY KEY, fecha datetime);
INSERT INTO actualizacion VALUES (1, '2026-12-01 00:00:00');

CREATE TABLE variable (id INTEGER PRIMARY KEY, nombre char (50), valor text);

CREATE TABLE apartado (id INTEGER PRIMARY KEY, updated datetime, padre int, orden int, icono int, gratis int);
INSERT INTO apartado(id,updated,padre,orden,icono,gratis) VALUES
(1,'2026-12-01 00:00:00',0,1,1,1),
(2,'2026-12-01 00:00:00',1,1,2,1),
(5,'2026-12-01 00:00:00',1,2,5,1),
(6,'2026-12-01 00:00:00',5,1,6,1),
(7,'2026-12-01 00:00:00',5,2,7,1),
(11,'2026-12-01 00:00:00',1,16,11,1),
(12,'2026-12-01 00:00:00',11,1,12,1),
(13,'2026-12-01 00:00:00',11,2,13,1),
(16,'2026-12-01 00:00:00',1,17,16,1),
(17,'2026-12-01 00:00:00',16,1,17,1);

-- frase: 1 phrase, 2 word, 3 kana
CREATE TABLE termino (id INTEGER PRIMARY KEY, updated datetime, apartado int, frase int, orden int, ingles text, romaji text, hiragana text, kanji text, pronunciacion char (50));
INSERT INTO termino(id,updated,apartado,frase,orden,ingles,romaji,hiragana,kanji,pronunciacion) VALUES
(1,'2026-12-01 00:00:00',2,1,1,'The house is big','ie wa ookii','いえ は おおきい','家 は 大きい','ie_wa_ookii'),
(2,'2026-12-01 00:00:00',2,1,2,'The face is red','kao ga akai','かお が あかい','顔 が 赤い','kao_ga_akai'),
(3,'2026-12-01 00:00:00',2,1,3,'The pond is big','ike wa ookii','いけ は おおきい','池 は 大きい','ike_wa_ookii'),
(4,'2026-12-01 00:00:00',5,2,1,'big','ookii','おおきい','大きい','ookii'),
(5,'2026-12-01 00:00:00',5,2,2,'red','akai','あかい','赤い','akai'),
(6,'2026-12-01 00:00:00',6,2,1,'house','ie','いえ','家','ie'),
(7,'2026-12-01 00:00:00',6,2,2,'pond','ike','いけ','池','ike'),
(8,'2026-12-01 00:00:00',6,2,3,'station','eki','えき','駅','eki'),
(9,'2026-12-01 00:00:00',6,2,4,'picture','e','え','絵','e'),
(10,'2026-12-01 00:00:00',6,2,5,'air','kuuki','くうき','空気','kuuki'),
(11,'2026-12-01 00:00:00',7,2,1,'face','kao','かお','顔','kao'),
(12,'2026-12-01 00:00:00',7,2,2,'voice','koe','こえ','声','koe'),
(13,'2026-12-01 00:00:00',7,2,3,'autumn','aki','あき','秋','aki'),
(14,'2026-12-01 00:00:00',7,2,4,'carp','koi','こい','鯉','koi'),
(15,'2026-12-01 00:00:00',7,2,5,'chrysanthemum','kiku','きく','菊','kiku'),
(16,'2026-12-01 00:00:00',0,2,1,'topic particle','wa','は','は','wa'),
(17,'2026-12-01 00:00:00',0,2,2,'subject particle','ga','が','が','ga'),
(18,'2026-12-01 00:00:00',12,3,1,'a','a','あ','あ','a'),
(19,'2026-12-01 00:00:00',12,3,2,'i','i','い','い','i'),
(20,'2026-12-01 00:00:00',12,3,3,'u','u','う','う','u'),
(21,'2026-12-01 00:00:00',12,3,4,'e','e','え','え','e'),
(22,'2026-12-01 00:00:00',12,3,5,'o','o','お','お','o'),
(23,'2026-12-01 00:00:00',13,3,1,'ka','ka','か','か','ka'),
(24,'2026-12-01 00:00:00',13,3,2,'ki','ki','き','き','ki'),
(25,'2026-12-01 00:00:00',13,3,3,'ku','ku','く','く','ku'),
(26,'2026-12-01 00:00:00',13,3,4,'ke','ke','け','け','ke'),
(27,'2026-12-01 00:00:00',13,3,5,'ko','ko','こ','こ','ko'),
(28,'2026-12-01 00:00:00',17,3,1,'a','a','ア','ア','a'),
(29,'2026-12-01 00:00:00',17,3,2,'i','i','イ','イ','i'),
(30,'2026-12-01 00:00:00',17,3,3,'u','u','ウ','ウ','u'),
(31,'2026-12-01 00:00:00',17,3,4,'e','e','エ','エ','e'),
(32,'2026-12-01 00:00:00',17,3,5,'o','o','オ','オ','o');

-- The words of each phrase, in order, with the theory section that explains each one
CREATE TABLE componente (id INTEGER PRIMARY KEY, updated datetime, termino int, orden int, componente int, teoria int);
INSERT INTO componente(id,updated,termino,orden,componente,teoria) VALUES
(1,'2026-12-01 00:00:00',1,1,6,0),
(2,'2026-12-01 00:00:00',1,2,16,3),
(3,'2026-12-01 00:00:00',1,3,4,5),
(4,'2026-12-01 00:00:00',2,1,11,0),
(5,'2026-12-01 00:00:00',2,2,17,4),
(6,'2026-12-01 00:00:00',2,3,5,5),
(7,'2026-12-01 00:00:00',3,1,7,0),
(8,'2026-12-01 00:00:00',3,2,16,3),
(9,'2026-12-01 00:00:00',3,3,4,5);

CREATE TABLE apartado_teoria (id INTEGER PRIMARY KEY, updated datetime, padre int, orden int, titulo_en text, titulo_es text, descripcion_en text, descripcion_es text);
INSERT INTO apartado_teoria(id,updated,padre,orden,titulo_en,titulo_es,descripcion_en,descripcion_es) VALUES
(1,'2026-12-01 00:00:00',0,1,'Grammar','Gramática','The basic rules of Japanese sentences.','Las reglas básicas de las frases en japonés.'),
(2,'2026-12-01 00:00:00',1,1,'Particles','Partículas','Short words that mark the role of the word before them.','Palabras cortas que marcan la función de la palabra anterior.'),
(3,'2026-12-01 00:00:00',2,1,'は (wa) - topic particle','は (wa) - partícula de tema','Indicates the main subject of the sentence. It is read as わ (wa), but is written as は (ha).','Indica el tema principal de la frase. Se lee わ (wa), pero se escribe は (ha).'),
(4,'2026-12-01 00:00:00',2,2,'が (ga) - subject particle','が (ga) - partícula de sujeto','Marks who or what does the action or has the quality.','Marca quién o qué hace la acción o tiene la cualidad.'),
(5,'2026-12-01 00:00:00',1,2,'Adjectives','Adjetivos','Adjectives ending in い (i) can close a sentence on their own.','Los adjetivos terminados en い (i) pueden cerrar una frase por sí solos.');

-- Learning assistant. pregunta and respuesta: 1 ingles, 2 romaji, 3 hiragana, 4 kanji;
-- tipo 2 lessons are written by hand.
CREATE TABLE leccion (id INTEGER PRIMARY KEY, updated datetime, orden int, tipo int, pregunta int, respuesta int, pronunciacion int);
INSERT INTO leccion(id,updated,orden,tipo,pregunta,respuesta,pronunciacion) VALUES
(1,'2026-12-01 00:00:00',1,1,2,1,1),
(2,'2026-12-01 00:00:00',2,2,2,3,0);

CREATE TABLE palabra_practicada (id INTEGER PRIMARY KEY, updated datetime, leccion int, palabra int, orden int, nivel int DEFAULT 0, fecha_repaso date);
INSERT INTO palabra_practicada(id,updated,leccion,palabra,orden,nivel) VALUES
(1,'2026-12-01 00:00:00',1,6,1,0),
(2,'2026-12-01 00:00:00',1,4,2,0),
(3,'2026-12-01 00:00:00',1,11,3,0),
(4,'2026-12-01 00:00:00',1,5,4,0),
(5,'2026-12-01 00:00:00',1,7,5,0),
(6,'2026-12-01 00:00:00',1,8,6,0),
(7,'2026-12-01 00:00:00',1,9,7,0),
(8,'2026-12-01 00:00:00',1,10,8,0),
(9,'2026-12-01 00:00:00',1,12,9,0),
(10,'2026-12-01 00:00:00',1,13,10,0),
(11,'2026-12-01 00:00:00',1,14,11,0),
(12,'2026-12-01 00:00:00',1,15,12,0),
(13,'2026-12-01 00:00:00',2,18,1,0),
(14,'2026-12-01 00:00:00',2,19,2,0),
(15,'2026-12-01 00:00:00',2,20,3,0),
(16,'2026-12-01 00:00:00',2,21,4,0),
(17,'2026-12-01 00:00:00',2,22,5,0);

-- Exercises. pregunta and respuesta: 0 ingles, 1 romaji, 2 hiragana, 3 kanji; tipo: 0 choose
-- options, 1 written, 2 sentence; clase_palabra: the frase of its terms, 10 hiragana, 11 katakana.
CREATE TABLE ejercicio (id INTEGER PRIMARY KEY, nombre char (100) NOT NULL DEFAULT '', trad_en char (100), trad_es char (100), pregunta int, respuesta int, pronuncia int, tipo int, clase_palabra int, num_opciones int, num_preguntas int, num_nuevas int, orden int);
INSERT INTO ejercicio(id,nombre,trad_en,trad_es,pregunta,respuesta,pronuncia,tipo,clase_palabra,num_opciones,num_preguntas,num_nuevas,orden) VALUES
(1,'','Words: choose the meaning','Palabras: elige el significado',1,0,1,0,2,4,10,4,1),
(2,'','Hiragana: choose the reading','Hiragana: elige la lectura',2,1,1,0,10,6,10,4,2),
(3,'','Katakana: choose the reading','Katakana: elige la lectura',2,1,1,0,11,8,10,4,3),
(4,'','Words: write the romaji','Palabras: escribe el romaji',0,1,2,1,2,4,10,4,4),
(5,'','Hiragana: draw it','Hiragana: dibújalo',1,2,0,1,10,4,5,2,5),
(10000,'','Recognize sentence','Reconocer frase',3,0,1,0,1,2,10,4,8),
(10001,'','Order sentence','Ordenar frase',0,3,2,2,1,2,10,4,9);

CREATE TABLE pregunta_ejercicio (id INTEGER PRIMARY KEY, ejercicio int, termino int, apartado int, activa int, fallos int, aciertos_seguidos int, ultimo_repaso datetime);

CREATE TABLE lista (id INTEGER PRIMARY KEY, nombre char (100));
CREATE TABLE termino_lista (id INTEGER PRIMARY KEY, lista int, termino int);

-- Strokes of each character on a 300x300 box: strokes split by ";", points by spaces, x,y by ","
CREATE TABLE caracter (id INTEGER PRIMARY KEY, caracter char (2), trazos text, updated datetime);
INSERT INTO caracter(id,caracter,trazos,updated) VALUES
(1,'あ','60,90 240,90;80,60 220,240','2026-12-01 00:00:00'),
(2,'い','150,40 150,260;90,50 90,250;210,50 210,250','2026-12-01 00:00:00'),
(3,'う','60,220 240,220;50,150 250,150;60,90 240,90;80,60 220,240','2026-12-01 00:00:00'),
(4,'え','80,60 220,240;220,60 80,240','2026-12-01 00:00:00'),
(5,'お','90,50 90,250;210,50 210,250;60,220 240,220','2026-12-01 00:00:00'),
(6,'か','50,150 250,150;60,90 240,90;80,60 220,240;220,60 80,240','2026-12-01 00:00:00'),
(7,'き','220,60 80,240;150,40 150,260','2026-12-01 00:00:00'),
(8,'く','210,50 210,250;60,220 240,220;50,150 250,150','2026-12-01 00:00:00'),
(9,'け','60,90 240,90;80,60 220,240;220,60 80,240;150,40 150,260','2026-12-01 00:00:00'),
(10,'こ','150,40 150,260;90,50 90,250','2026-12-01 00:00:00'),
(11,'は','60,220 240,220;50,150 250,150;60,90 240,90','2026-12-01 00:00:00'),
(12,'が','80,60 220,240;220,60 80,240;150,40 150,260;90,50 90,250','2026-12-01 00:00:00'),
(13,'ア','90,50 90,250;210,50 210,250','2026-12-01 00:00:00'),
(14,'イ','50,150 250,150;60,90 240,90;80,60 220,240','2026-12-01 00:00:00'),
(15,'ウ','220,60 80,240;150,40 150,260;90,50 90,250;210,50 210,250','2026-12-01 00:00:00'),
(16,'エ','210,50 210,250;60,220 240,220','2026-12-01 00:00:00'),
(17,'オ','60,90 240,90;80,60 220,240;220,60 80,240','2026-12-01 00:00:00'),
(18,'家','150,40 150,260;90,50 90,250;210,50 210,250;60,220 240,220','2026-12-01 00:00:00'),
(19,'大','60,220 240,220;50,150 250,150','2026-12-01 00:00:00'),
(20,'赤','80,60 220,240;220,60 80,240;150,40 150,260','2026-12-01 00:00:00'),
(21,'池','90,50 90,250;210,50 210,250;60,220 240,220;50,150 250,150','2026-12-01 00:00:00'),
(22,'駅','50,150 250,150;60,90 240,90','2026-12-01 00:00:00'),
(23,'絵','220,60 80,240;150,40 150,260;90,50 90,250','2026-12-01 00:00:00'),
(24,'空','210,50 210,250;60,220 240,220;50,150 250,150;60,90 240,90','2026-12-01 00:00:00'),
(25,'気','60,90 240,90;80,60 220,240','2026-12-01 00:00:00'),
(26,'顔','150,40 150,260;90,50 90,250;210,50 210,250','2026-12-01 00:00:00'),
(27,'声','60,220 240,220;50,150 250,150;60,90 240,90;80,60 220,240','2026-12-01 00:00:00'),
(28,'秋','80,60 220,240;220,60 80,240','2026-12-01 00:00:00'),
(29,'鯉','90,50 90,250;210,50 210,250;60,220 240,220','2026-12-01 00:00:00'),
(30,'菊','50,150 250,150;60,90 240,90;80,60 220,240;220,60 80,240','2026-12-01 00:00:00');

-- News (url set) and forum topics (no url); comments have the item's id in enlace
CREATE TABLE enlace (id INTEGER PRIMARY KEY, fecha datetime, fecha_modificacion datetime, idioma char (3), enlace int, titulo char (100), descripcion text, url char (100), imagen char (100), recomendaciones int, comentarios int, comentarios_leidos int, leida int, votada int, usuario int, nombre_usuario char (100), imagen_usuario char (100));
INSERT INTO enlace(id,fecha,fecha_modificacion,idioma,titulo,descripcion,url,imagen,recomendaciones,comentarios,leida,votada,usuario,nombre_usuario,imagen_usuario) VALUES
(1,'2026-12-01 10:00:00','2026-12-01 10:00:00','en','Welcome to the phrasebook','Welcome to the phrasebook. Learn your first Japanese words.','http://phrasebook.example/news/welcome','http://phrasebook.example/developer2/phrasebook/imagenes/news.png',0,1,0,0,1,'Team','http://phrasebook.example/developer2/phrasebook/imagenes/avatar1.png'),
(2,'2026-12-01 11:00:00','2026-12-01 11:00:00','en','','How do you remember the katakana?','','',0,0,0,0,2,'Aiko','http://phrasebook.example/developer2/phrasebook/imagenes/avatar2.png');
