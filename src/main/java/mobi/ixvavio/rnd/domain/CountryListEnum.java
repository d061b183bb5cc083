/*
 * Maps two-letter country codes to an English display name and a flag drawable id, and looks
 * countries up in two ways. fromCode matches a constant's name without regard to case and falls
 * back to UN; getCountryByName scans for an exact display name and returns its position in
 * declaration order. Each constant's name and flag are fixed by its constructor call and read
 * through two getters.
 */
package mobi.ixvavio.rnd.domain;

import mobi.ixvavio.rnd.android.R;

public enum CountryListEnum {
	
	/**
	 * Declaration order is significant: getCountryByName returns positions in this list, so AF is
	 * 0 and AL is 1, and inserting, removing or moving a constant shifts the result for every
	 * later entry.
	 */
	AF("Afghanistan", R.drawable.af),
	AL("Albania",R.drawable.al),
	DZ("Algeria",R.drawable.dz),
	AS("American Samoa",R.drawable.as),
	AD("Andorra",R.drawable.ad),
	AO("Angola",R.drawable.ao),
	AI("Anguilla",R.drawable.ai),
	AQ("Antarctica",R.drawable.aq),
	AG("Antigua and Barbuda",R.drawable.ag),
	AR("Argentina",R.drawable.ar),
	AM("Armenia",R.drawable.am),
	AW("Aruba",R.drawable.aw),
	AU("Australia",R.drawable.au),	
	AT("Austria",R.drawable.at),	
	AZ("Azerbaijan",R.drawable.az),
	BS("Bahamas",R.drawable.bs),
	BH("Bahrain",R.drawable.bh),
	BD("Bangladesh",R.drawable.bd),
	BB("Barbados",R.drawable.bb),
	BY("Belarus",R.drawable.by),	
	BE("Belgium",R.drawable.be),
	BZ("Belize",R.drawable.bz),	
	BJ("Benin",R.drawable.bj),
	BM("Bermuda",R.drawable.bm),	
	BT("Bhutan",R.drawable.bt),
	BO("Bolivia",R.drawable.bo),
	BA("Bosnia and Herzegovina",R.drawable.ba),	
	BW("Botswana",R.drawable.bw),
	BR("Brazil",R.drawable.br),
	/**
	 * IO uses the un drawable rather than one of its own, as do DO, PM and UN, so getCountryFlag
	 * does not tell these four apart.
	 */
	IO("British Indian Ocean Territory",R.drawable.un),
	VG("British Virgin Islands",R.drawable.vg),
	BN("Brunei",R.drawable.bn),
	BG("Bulgaria",R.drawable.bg),
	BF("Burkina Faso",R.drawable.bf),
	MM("Burma (Myanmar)",R.drawable.mm),
	BI("Burundi",R.drawable.bi),
	KH("Cambodia",R.drawable.kh),
	CM("Cameroon",R.drawable.cm),
	CA("Canada",R.drawable.ca),
	CV("Cape Verde",R.drawable.cv),
	KY("Cayman Islands",R.drawable.ky),
	CF("Central African Republic",R.drawable.cf),
	TD("Chad",R.drawable.td),
	CL("Chile",R.drawable.cl),
	CN("China",R.drawable.cn),
	CX("Christmas Island",R.drawable.cx),
	CC("Cocos (Keeling) Islands",R.drawable.cc),
	CO("Colombia",R.drawable.co),
	KM("Comoros",R.drawable.km),
	CK("Cook Islands",R.drawable.ck),
	CR("Costa Rica",R.drawable.cr),
	HR("Croatia",R.drawable.hr),
	CU("Cuba",R.drawable.cu),
	CY("Cyprus",R.drawable.cy),
	CZ("Czech Republic",R.drawable.cz),
	CD("Democratic Republic of the Congo",R.drawable.cd),
	DK("Denmark",R.drawable.dk),	
	DJ("Djibouti",R.drawable.dj),
	DM("Dominica",R.drawable.dm),
	DO("Dominican Republic",R.drawable.un),
	EC("Ecuador",R.drawable.ec),
	EG("Egypt",R.drawable.eg),
	SV("El Salvador",R.drawable.sv),
	GQ("Equatorial Guinea",R.drawable.gq),
	ER("Eritrea",R.drawable.er),
	EE("Estonia",R.drawable.ee),
	ET("Ethiopia",R.drawable.et),		
	FK("Falkland Islands",R.drawable.fk),		
	FO("Faroe Islands",R.drawable.fo),	
	FJ("Fiji",R.drawable.fj),
	FI("Finland",R.drawable.fi),
	FR("France",R.drawable.fr),
	PF("French Polynesia",R.drawable.pf),
	GA("Gabon",R.drawable.ga),
	GM("Gambia",R.drawable.gm),
	GE("Georgia",R.drawable.ge),
	DE("Germany",R.drawable.de),
	GH("Ghana",R.drawable.gh),
	GI("Gibraltar",R.drawable.gi),
	GR("Greece",R.drawable.gr),
	GL("Greenland",R.drawable.gl),
	GD("Grenada",R.drawable.gd),
	GU("Guam",R.drawable.gu),
	GT("Guatemala",R.drawable.gt),
	GN("Guinea",R.drawable.gn),
	GW("Guinea-Bissau",R.drawable.gw),
	GY("Guyana",R.drawable.gy),
	HT("Haiti",R.drawable.ht),
	VA("Holy See (Vatican City)",R.drawable.va),	
	HN("Honduras",R.drawable.hn),
	HK("Hong Kong",R.drawable.hk),
	HU("Hungary",R.drawable.hu),	
	IS("Iceland",R.drawable.is),
	IN("India",R.drawable.in),
	ID("Indonesia",R.drawable.id),
	IR("Iran",R.drawable.ir),
	IQ("Iraq",R.drawable.iq),
	IE("Ireland",R.drawable.ie),
	IM("Isle of Man",R.drawable.im),
	IL("Israel",R.drawable.il),
	IT("Italy",R.drawable.it),
	CI("Ivory Coast",R.drawable.ci),
	JM("Jamaica",R.drawable.jm),
	JP("Japan",R.drawable.jp),
	JO("Jordan",R.drawable.jo),
	KZ("Kazakhstan",R.drawable.kz),
	KE("Kenya",R.drawable.ke),
	KI("Kiribati",R.drawable.ki),
	KW("Kuwait",R.drawable.kw),
	KG("Kyrgyzstan",R.drawable.kg),
	LA("Laos",R.drawable.la),
	LV("Latvia",R.drawable.lv),
	LB("Lebanon",R.drawable.lb),
	LS("Lesotho",R.drawable.ls),
	LR("Liberia",R.drawable.lr),
	LY("Libya",R.drawable.ly),
	LI("Liechtenstein",R.drawable.li),
	LT("Lithuania",R.drawable.lt),
	LU("Luxembourg",R.drawable.lu),
	MO("Macau",R.drawable.mo),
	MK("Macedonia",R.drawable.mk),
	MG("Madagascar",R.drawable.mg),
	MW("Malawi",R.drawable.mw),
	MY("Malaysia",R.drawable.my),
	MV("Maldives",R.drawable.mv),
	ML("Mali",R.drawable.ml),
	MT("Malta",R.drawable.mt),
	MH("Marshall Islands",R.drawable.mh),	
	MR("Mauritania",R.drawable.mr),
	MU("Mauritius",R.drawable.mu),
	YT("Mayotte",R.drawable.yt),
	MX("Mexico",R.drawable.mx),
	FM("Micronesia",R.drawable.fm),
	MD("Moldova",R.drawable.md),
	MC("Monaco",R.drawable.mc),
	MN("Mongolia",R.drawable.mn),
	ME("Montenegro",R.drawable.me),
	MS("Montserrat",R.drawable.ms),
	MA("Morocco",R.drawable.ma),
	MZ("Mozambique",R.drawable.mz),
	NA("Namibia",R.drawable.na),
	NR("Nauru",R.drawable.nr),
	NP("Nepal",R.drawable.np),
	NL("Netherlands",R.drawable.nl),
	AN("Netherlands Antilles",R.drawable.an),
	NC("New Caledonia",R.drawable.nc),
	NZ("New Zealand",R.drawable.nz),	
	NI("Nicaragua",R.drawable.ni),
	NE("Niger",R.drawable.ne),
	NG("Nigeria",R.drawable.ng),
	NU("Niue",R.drawable.nu),
	KP("North Korea",R.drawable.kp),
	MP("Northern Mariana Islands",R.drawable.mp),
	NO("Norway",R.drawable.no),
	OM("Oman",R.drawable.om),
	PK("Pakistan",R.drawable.pk),
	PW("Palau",R.drawable.pw),
	PA("Panama",R.drawable.pa),
	PG("Papua New Guinea",R.drawable.pg),
	PY("Paraguay",R.drawable.py),
	PE("Peru",R.drawable.pe),
	PH("Philippines",R.drawable.ph),
	PN("Pitcairn Islands",R.drawable.pn),
	PL("Poland",R.drawable.pl),
	PT("Portugal",R.drawable.pt),
	PR("Puerto Rico",R.drawable.pr),
	QA("Qatar",R.drawable.qa),
	CG("Republic of the Congo",R.drawable.cg),
	RO("Romania",R.drawable.ro),
	RU("Russia",R.drawable.ru),
	RW("Rwanda",R.drawable.rw),
	BL("Saint Barthelemy",R.drawable.bl),
	SH("Saint Helena",R.drawable.sh),
	KN("Saint Kitts and Nevis",R.drawable.kn),
	LC("Saint Lucia",R.drawable.lc),
	MF("Saint Martin",R.drawable.mf),
	PM("Saint Pierre and Miquelon",R.drawable.un),
	VC("Saint Vincent and the Grenadines",R.drawable.vc),
	WS("Samoa",R.drawable.ws),
	SM("San Marino",R.drawable.sm),
	ST("Sao Tome and Principe",R.drawable.st),
	SA("Saudi Arabia",R.drawable.sa),
	SN("Senegal",R.drawable.sn),
	RS("Serbia",R.drawable.rs),
	SC("Seychelles",R.drawable.sc),
	SL("Sierra Leone",R.drawable.sl),
	SG("Singapore",R.drawable.sg),
	SK("Slovakia",R.drawable.sk),
	SI("Slovenia",R.drawable.si),
	SB("Solomon Islands",R.drawable.sb),
	SO("Somalia",R.drawable.so),
	ZA("South Africa",R.drawable.za),
	KR("South Korea",R.drawable.kr),
	ES("Spain",R.drawable.es),
	LK("Sri Lanka",R.drawable.lk),
	SD("Sudan",R.drawable.sd),	
	SR("Suriname",R.drawable.sr),
	SZ("Swaziland",R.drawable.sz),
	SE("Sweden",R.drawable.se),
	CH("Switzerland",R.drawable.ch),
	SY("Syria",R.drawable.sy),
	TW("Taiwan",R.drawable.tw),
	TJ("Tajikistan",R.drawable.tj),
	TZ("Tanzania",R.drawable.tz),
	TH("Thailand",R.drawable.th),
	TL("Timor-Leste",R.drawable.tl),
	TG("Togo",R.drawable.tg),
	TK("Tokelau",R.drawable.tk),
	TO("Tonga",R.drawable.to),
	TT("Trinidad and Tobago",R.drawable.tt),
	TN("Tunisia",R.drawable.tn),
	TR("Turkey",R.drawable.tr),
	TM("Turkmenistan",R.drawable.tm),
	TC("Turks and Caicos Islands",R.drawable.tc),
	TV("Tuvalu",R.drawable.tv),
	UG("Uganda",R.drawable.ug),
	UA("Ukraine",R.drawable.ua),
	AE("United Arab Emirates",R.drawable.ae),
	GB("United Kingdom",R.drawable.gb),	
	US("United States",R.drawable.us),
	UY("Uruguay",R.drawable.uy),
	/**
	 * UN is the fallback returned by fromCode for an unknown or null code; its display name is the
	 * same two letters as its code.
	 */
	UN("UN",R.drawable.un),	
	VI("US Virgin Islands",R.drawable.vi),
	UZ("Uzbekistan",R.drawable.uz),
	VU("Vanuatu",R.drawable.vu),
	VE("Venezuela",R.drawable.ve),
	VN("Vietnam",R.drawable.vn),
	WF("Wallis and Futuna",R.drawable.wf),
	YE("Yemen",R.drawable.ye),
	ZM("Zambia",R.drawable.zm),
	ZW("Zimbabwe",R.drawable.zw);

	/**
	 * Runs once per constant when the enum class is initialised; nothing else assigns the two
	 * fields, so every constant keeps the values given here.
	 */
	private CountryListEnum(String countryName, int countryFlag){
		this.countryName = countryName;
		this.countryFlag = countryFlag;
	}
	
	/**
	 * An instance method that reads no state of its own, so any constant can be used to call it;
	 * on a match the result equals the matched constant's ordinal().
	 */
	public int getCountryByName(String countryName){
		int counter = 0;
		// Walks values() in declaration order, counting constants passed before a match; for
		// "Albania" AF fails, counter becomes 1, AL matches and the loop breaks with 1.
		for(CountryListEnum current : CountryListEnum.values()){
			// The match is exact and case-sensitive against the display name, so "albania" or
			// "Burma" finds nothing; a null argument never matches because String.equals(null) is
			// false.
			if (current.countryName.equals(countryName)){
				break;
			}
			counter++;
		}
		// With no match the loop runs to the end, so the result is values().length, one past the
		// last valid index and not a position any constant holds.
		return counter;
	}
	
	/**
	 * The constant named by a two-letter code in any case. A code with no constant, or no code at
	 * all, gives UN.
	 */
	public static CountryListEnum fromCode(String code){
		// A linear scan over all constants; "gb" and "GB" both return GB. Since
		// equalsIgnoreCase(null) is false, a null code passes every constant and reaches the
		// fallback.
		for(CountryListEnum current : CountryListEnum.values()){
			if (current.name().equalsIgnoreCase(code)){
				return current;
			}
		}
		// Codes with no constant, such as a three-letter code, also end here, so a caller cannot
		// tell an unknown code from a real request for UN.
		return UN;
	}
	
	/**
	 * Display name as given to the constructor, the same string getCountryByName compares against.
	 */
	public String getCountryName(){
		return countryName;
	}

	/**
	 * A resource id from R.drawable for this country's flag image, not a Drawable; several
	 * constants share the un id.
	 */
	public int getCountryFlag(){
		return countryFlag;
	}
	
	/**
	 * Declared after the constants and methods but set only in the constructor; there are no
	 * setters.
	 */
	private String countryName;
	private int countryFlag;
}
