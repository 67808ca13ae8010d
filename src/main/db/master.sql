-- master.db: the app's question master (read by MasterDataHelper), built by
-- tools/android-resources.sh into the assets. Sample content: a nurses' national exam.
-- SplashActivity reports a copy under 500,000 bytes as failed: 64 KiB pages, one per table and
-- index, put the file over that size.
PRAGMA page_size = 65536;

-- One row per section. chapter_type is the technical type: 40 必修, 42 状況設定.
-- (SearchSettingsActivity puts the first chapter_type in one grid and every other type in a
-- second grid searched under one type, so the sample keeps to two types.)
CREATE TABLE chapter (
    chapter_id INTEGER,
    chapter_name TEXT,
    chapter_type INTEGER,
    section_id INTEGER,
    section_name TEXT,
    question_count INTEGER
);

-- Columns in the order MasterDataHelper.fetchQuestionData reads them.
CREATE TABLE question (
    id INTEGER PRIMARY KEY,
    count INTEGER,              -- exam sitting (第112回, 第113回)
    year INTEGER,
    technical_type INTEGER,
    ampm_type INTEGER,          -- 1 午前, 2 午後
    question_number INTEGER,
    practical_type INTEGER DEFAULT 0,
    taxonomy INTEGER,           -- 1 易, 2 普, 3 難
    chapter_id INTEGER,
    section_id INTEGER,
    chapter_name TEXT,
    section_name TEXT,
    has_image INTEGER DEFAULT 0,
    holizonal_char INTEGER DEFAULT 0,
    question_type INTEGER,      -- 2 true/false, 4 four options, 5 five options
    correct_number_1 INTEGER DEFAULT 0,
    correct_number_2 INTEGER DEFAULT 0,
    correct_number_3 INTEGER DEFAULT 0,
    correct_number_4 INTEGER DEFAULT 0,
    correct_number_5 INTEGER DEFAULT 0,
    correct_count INTEGER DEFAULT 1,   -- number of options to pick
    randomize_type INTEGER DEFAULT 1,
    question_text TEXT,
    option_text_1 TEXT,
    option_text_2 TEXT,
    option_text_3 TEXT,
    option_text_4 TEXT,
    option_text_5 TEXT,         -- NULL for four-option and true/false questions
    image_name TEXT,            -- a file under assets/images/
    exposition_text TEXT,
    has_error INTEGER DEFAULT 0,
    percentage INTEGER DEFAULT -1      -- correct-answer rate, -1 when unknown
);

CREATE TABLE master_version (version INTEGER);
INSERT INTO master_version VALUES (1);

CREATE INDEX question_section_id ON question (section_id);
CREATE INDEX question_year ON question (year);
CREATE INDEX question_technical_type ON question (technical_type);
CREATE INDEX question_chapter_id ON question (chapter_id);
CREATE INDEX chapter_chapter_type ON chapter (chapter_type);
CREATE INDEX chapter_chapter_id ON chapter (chapter_id);

INSERT INTO chapter (chapter_id, chapter_name, chapter_type, section_id, section_name) VALUES
    (1, '人体の構造と機能', 40, 11, '呼吸器系'),
    (1, '人体の構造と機能', 40, 12, '循環器系'),
    (2, '基本的な看護技術', 40, 21, 'バイタルサインの観察'),
    (2, '基本的な看護技術', 40, 22, '感染予防と安全管理'),
    (3, '一問一答演習', 40, 31, '看護記録の演習A'),
    (3, '一問一答演習', 40, 32, '看護記録の演習B'),
    (4, '成人看護', 42, 41, '糖尿病のある患者の看護'),
    (4, '成人看護', 42, 42, '手術を受ける患者の看護'),
    (5, '老年看護', 42, 51, '認知症のある高齢者の看護'),
    (5, '老年看護', 42, 52, '在宅療養中の高齢者の看護');

-- Question ids: technical type, sitting, question number (40113004 = 必修, 第113回, 問4).
-- Year, type, chapter and names are filled in from count and section below.
INSERT INTO question (id, count, ampm_type, question_number, taxonomy, section_id, question_type,
        correct_number_1, correct_number_2, correct_count, randomize_type, percentage,
        question_text, option_text_1, option_text_2, option_text_3, option_text_4, option_text_5,
        exposition_text) VALUES
-- 11 呼吸器系
    (40112003, 112, 1, 3, 1, 11, 4, 2, 0, 1, 1, 92,
        '成人の安静時の呼吸数の基準値（回/分）はどれか。',
        '5〜8', '12〜20', '25〜30', '35〜40', NULL,
        '成人の安静時の呼吸数はおよそ12〜20回/分である。'),
    -- literal % (keyword escaping)
    (40113004, 113, 1, 4, 2, 11, 4, 1, 0, 1, 1, 85,
        '経皮的動脈血酸素飽和度〈SpO2〉が90%未満のときに考えられる状態はどれか。',
        '低酸素血症', '高血圧', '低血糖', '脱水', NULL,
        'SpO2 90%未満は動脈血酸素分圧〈PaO2〉60 Torr未満に相当し、呼吸不全の目安となる。'),
    (40113005, 113, 2, 5, 3, 11, 4, 2, 0, 1, 1, -1,
        '横隔膜を支配する神経はどれか。',
        '迷走神経', '横隔神経', '肋間神経', '副神経', NULL,
        '横隔膜は頸神経叢から出る横隔神経に支配される。'),
-- 12 循環器系
    (40112006, 112, 1, 6, 1, 12, 4, 2, 0, 1, 1, 88,
        '成人の安静時の脈拍数の基準値（回/分）はどれか。',
        '30〜50', '60〜90', '110〜130', '140〜160', NULL,
        '成人の安静時の脈拍数はおよそ60〜90回/分である。'),
    (40113007, 113, 2, 7, 2, 12, 4, 1, 0, 1, 1, -1,
        '高齢者の血圧測定で適切なのはどれか。',
        '測定前に数分間安静にする', '入浴直後に測定する', 'マンシェットを厚手の衣服の上から巻く', '上腕を心臓より高い位置に上げる', NULL,
        '測定前に安静を保ち、マンシェットは素肌か薄い衣服の上から心臓の高さで巻く。'),
    (40112008, 112, 2, 8, 2, 12, 4, 1, 0, 1, 1, 76,
        '心臓の刺激伝導系で最初に興奮が起こる部位はどれか。',
        '洞房結節', '房室結節', 'ヒス束', 'プルキンエ線維', NULL,
        '興奮は洞房結節から心房、房室結節、ヒス束、脚、プルキンエ線維へと伝わる。'),
-- 21 バイタルサインの観察
    -- with an image (set below)
    (40113010, 113, 1, 10, 2, 21, 4, 1, 0, 1, 1, 70,
        '心電図を別に示す。この心電図の所見で正しいのはどれか。',
        '正常洞調律', '心室細動', '心房細動', '心室頻拍', NULL,
        'P波、QRS波、T波が一定の間隔で規則正しく繰り返しており、正常洞調律である。'),
    (40112011, 112, 1, 11, 1, 21, 4, 1, 0, 1, 1, -1,
        '高齢者の腋窩温の測定方法で適切なのはどれか。',
        '体温計を腋窩の前下方から後上方に向けて挿入する', '腋窩の汗を拭かずに測定する', '測定中は腕を体から離しておく', '食事の直後に測定する', NULL,
        '体温計は腋窩の最深部に向けて前下方から挿入し、腕を体幹に密着させて測定する。汗は拭き取る。'),
    (40113012, 113, 2, 12, 1, 21, 4, 1, 0, 1, 1, 95,
        '聴診法による血圧測定で、最初にコロトコフ音が聞こえたときの値はどれか。',
        '収縮期血圧', '拡張期血圧', '平均血圧', '脈圧', NULL,
        'コロトコフ音が聞こえ始めた点が収縮期血圧、消失した点が拡張期血圧である。'),
-- 22 感染予防と安全管理
    (40112013, 112, 1, 13, 1, 22, 4, 2, 0, 1, 1, 90,
        '標準予防策〈スタンダードプリコーション〉で感染の可能性があるものとして取り扱うのはどれか。',
        '汗', '血液', '健康な皮膚', '使用前の滅菌物', NULL,
        '標準予防策では、汗を除くすべての血液、体液、分泌物、排泄物、創のある皮膚、粘膜を感染の可能性があるものとして扱う。'),
    -- literal _ (keyword escaping)
    (40113014, 113, 2, 14, 3, 22, 4, 1, 0, 1, 1, 58,
        '手書きの指示書に「速効型インスリン R_4単位」と判読しにくい記載があった。看護師の対応で適切なのはどれか。',
        '指示した医師に確認する', '4単位と判断して投与する', '40単位と判断して投与する', '投与を中止して記録のみ行う', NULL,
        '判読できない指示や疑問のある指示は、実施する前に指示を出した医師に確認する。'),
    (40112015, 112, 2, 15, 1, 22, 4, 2, 0, 1, 1, 97,
        '使用済みの注射針の取り扱いで適切なのはどれか。',
        'リキャップしてから廃棄する', '使用後すぐに専用の廃棄容器に捨てる', '一般ごみとして捨てる', '手で針を外して捨てる', NULL,
        '針刺し事故を防ぐため、リキャップはせず使用直後に耐貫通性の専用容器へ廃棄する。'),
    -- true/false: ○ is option 1, × is option 2 (not counted in the section: study and search leave type 2 out)
    (40113016, 113, 1, 16, 1, 22, 2, 1, 0, 1, 0, 82,
        '目に見える汚れがないときの手指衛生は、アルコール製剤による手指消毒を基本とする。',
        '○', '×', NULL, NULL, NULL,
        '目に見える汚れがあるときは流水と石けんで手洗いし、ないときはアルコール製剤で手指消毒を行う。'),
-- 41 糖尿病のある患者の看護
    -- two correct options (correct_count 2)
    (42113031, 113, 2, 31, 3, 41, 5, 1, 3, 2, 1, 48,
        'Aさん（58歳、男性）は2型糖尿病で教育入院した。入院時のHbA1cは8.5%であった。Aさんへの食事療法の説明で適切なのはどれか。2つ選べ。',
        '食事は1日3回規則正しくとる', '空腹時は果物を多めにとる', '食物繊維の多い食品を取り入れる', '外食は一切禁止する', '夕食を1日で最も多い量にする',
        '規則正しい食事と食物繊維の摂取は血糖値の急な上昇を防ぐ。外食は選び方を工夫すればとってよい。'),
    (42113032, 113, 2, 32, 2, 41, 5, 4, 0, 1, 1, 81,
        'Aさんは速効型インスリン（R）4単位を毎食前に皮下注射することになった。インスリン自己注射の指導で適切なのはどれか。',
        '注射部位は毎回同じ場所にする', '食事を摂らないときも同じ量を注射する', '注射後はその部位を強くもむ', '低血糖症状があればブドウ糖を摂取する', '使用中のインスリンは冷凍庫で保管する',
        '注射部位は毎回少しずつずらす。低血糖症状があればブドウ糖などで糖分を補給する。使用中のインスリンは室温で保管する。'),
    (42112033, 112, 2, 33, 1, 41, 4, 1, 0, 1, 1, -1,
        'Aさんに低血糖の症状について説明した。低血糖の症状はどれか。',
        '冷汗', '口渇', '多尿', '体重増加', NULL,
        '低血糖では冷汗、動悸、手指の振戦などがみられる。口渇と多尿は高血糖の症状である。'),
-- 42 手術を受ける患者の看護
    (42112034, 112, 2, 34, 2, 42, 4, 1, 0, 1, 1, 73,
        'Bさん（65歳、女性）は胃癌のため胃全摘術を受けた。術後1日、血圧 118/72 mmHg、体温 37.4℃で、医師から歩行が許可された。Bさんに早期離床を促す目的はどれか。',
        '無気肺の予防', '創部の安静', '疼痛の増強', '食欲の抑制', NULL,
        '早期離床は無気肺、深部静脈血栓症、腸閉塞などの術後合併症を予防する。'),
    -- options kept in order (randomize_type 0)
    (42112035, 112, 2, 35, 3, 42, 5, 1, 0, 1, 0, 39,
        '術後4日、Bさんの観察で縫合不全を最も疑う所見はどれか。',
        '腹痛を伴う38℃台の発熱', '排ガスがある', '腸蠕動音が聴取できる', '尿量が50 mL/時である', '創部に軽度の発赤がある',
        '縫合不全は術後3〜7日ころに起こりやすく、腹痛、発熱、ドレーン排液の性状の変化などがみられる。'),
    (42113036, 113, 2, 36, 2, 42, 4, 1, 0, 1, 1, 66,
        'Bさんは退院に向けてダンピング症候群を予防するための食事指導を受けることになった。指導内容で適切なのはどれか。',
        '1回の食事量を少なくし回数を増やす', '炭水化物を中心にとる', '食後すぐに歩く', '短時間で食事を済ませる', NULL,
        '少量頻回食とし、よくかんでゆっくり食べる。食後は20〜30分程度休息する。'),
-- 51 認知症のある高齢者の看護
    (42113041, 113, 2, 41, 1, 51, 4, 1, 0, 1, 1, 93,
        'Cさん（82歳、女性）はアルツハイマー型認知症で、高齢者施設に入所している。同じ話を繰り返すことが多い。Cさんへの対応で適切なのはどれか。',
        '本人のペースに合わせて話を聴く', '間違いをその都度指摘する', '日課をなくして自由に過ごしてもらう', '複数の指示を一度に伝える', NULL,
        '言動を否定せず、本人のペースに合わせて関わることが安心感につながる。'),
    (42113042, 113, 2, 42, 2, 51, 5, 1, 0, 1, 1, 84,
        'Cさんの血圧は150/90 mmHgで、夜間にトイレへ行く回数が多い。高齢者の転倒予防として適切なのはどれか。',
        '夜間は足元灯をつける', 'ベッドを高くする', '床に物を置いておく', 'スリッパを履いてもらう', '夜間は身体拘束を行う',
        '足元灯、低いベッド、かかとのある履物などで転倒を予防する。身体拘束は原則として行わない。'),
    (42112043, 112, 2, 43, 2, 51, 4, 1, 0, 1, 1, -1,
        '高齢者の脱水の特徴として正しいのはどれか。',
        '口渇を自覚しにくい', '体内の水分量が多い', '腎臓の尿濃縮能が高い', '皮膚の張りが増す', NULL,
        '高齢者は口渇を感じにくく、体内の水分量も少ないため脱水になりやすい。'),
-- 52 在宅療養中の高齢者の看護
    (42112044, 112, 2, 44, 2, 52, 4, 1, 0, 1, 1, 77,
        'Dさん（78歳、男性）は慢性閉塞性肺疾患〈COPD〉で在宅酸素療法を受けている。安静時のSpO2は92%である。在宅酸素療法の指導で適切なのはどれか。',
        '火気から2m以上離れる', '息苦しいときは自己判断で酸素流量を増やす', '外出は控える', '入浴中は酸素吸入を中止する', NULL,
        '酸素は燃焼を助けるため火気から2m以上離す。酸素流量は医師の指示を守る。'),
    (42113045, 113, 2, 45, 1, 52, 5, 1, 0, 1, 1, 89,
        'Dさんに口すぼめ呼吸を指導した。正しい方法はどれか。',
        '鼻から吸って口をすぼめてゆっくり吐く', '口から吸って鼻から吐く', '吸気を呼気より長くする', '速く浅い呼吸を繰り返す', '息を止めて腹部に力を入れる',
        '口すぼめ呼吸は気道内圧を高めて末梢気道の虚脱を防ぎ、息を吐きやすくする。'),
    (42112046, 112, 2, 46, 2, 52, 4, 1, 0, 1, 1, 71,
        'Dさんの妻（75歳）は「介護で疲れがたまっている」と話す。妻の介護負担を軽くするために紹介する社会資源で適切なのはどれか。',
        '短期入所生活介護〈ショートステイ〉', '特定健康診査', '母子健康手帳', '就学時健康診断', NULL,
        '短期入所生活介護は介護保険の居宅サービスで、介護者の休息にも利用される。');

-- 31 / 32 一問一答演習: 101 drill questions (ids 40900001-40900101), so that a keyword search
-- (演習) can find more than StudyWordsSearchActivity.MAX_COUNT (100) questions.
INSERT INTO question (id, count, ampm_type, question_number, taxonomy, section_id, question_type,
        correct_number_1, question_text, option_text_1, option_text_2, option_text_3, option_text_4,
        exposition_text)
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 101)
SELECT 40900000 + i, 112 + i % 2, 1, i, 1 + i % 3, CASE WHEN i <= 51 THEN 31 ELSE 32 END, 4,
        1, '演習' || i || '：看護記録の書き方として適切なのはどれか。',
        '事実を客観的に記載する', '推測を事実として記載する', '誤りは修正液で消す', '勤務の終わりにまとめて記載する',
        '看護記録は事実を客観的に、経時的に記載する。誤りは二重線で訂正する。'
FROM n;

UPDATE question SET has_image = 1, image_name = 'ecg_40113010.png' WHERE id = 40113010;

-- 第112回 = 2023年, 第113回 = 2024年; type, chapter and names from the question's section.
UPDATE question SET
    year = count + 1911,
    technical_type = (SELECT chapter_type FROM chapter c WHERE c.section_id = question.section_id),
    chapter_id = (SELECT chapter_id FROM chapter c WHERE c.section_id = question.section_id),
    chapter_name = (SELECT chapter_name FROM chapter c WHERE c.section_id = question.section_id),
    section_name = (SELECT section_name FROM chapter c WHERE c.section_id = question.section_id);

-- A section counts the questions the study screens list (true/false left out, as they do).
UPDATE chapter SET question_count =
    (SELECT COUNT(*) FROM question q WHERE q.section_id = chapter.section_id AND q.question_type != 2);
