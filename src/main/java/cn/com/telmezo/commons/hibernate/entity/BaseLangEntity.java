/*
 * Mapped superclass that gives an entity a string primary key and a language code, and rejects any
 * language code not found in a fixed static list. The list is filled once when the class loads and
 * is shared by every instance. setLang is the only place the list is consulted, so the check runs
 * when code calls the setter, not on values Hibernate writes straight into the field, which is how
 * it accesses this class since @Id sits on a field.
 */
package cn.com.telmezo.commons.hibernate.entity;

import cn.com.telmezo.commons.exception.SystemException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

@MappedSuperclass
public class BaseLangEntity implements ILangEntity, Serializable {

	/**
	 * Allowed codes, matched exactly and case-sensitively by List.contains, so "en_US" passes
	 * while "en_us" or "en-US" fails; each lookup is a linear scan. Adding a code here is the only
	 * way to make setLang accept it.
	 */
	@Transient
	private static final List<String> langs = new ArrayList<String>();
	static {
		// Entries are single language codes or language_region pairs, plus a few three-part forms
		// such as "uz_UZ_Latn"; their order has no effect on validation.
		langs.add("af");
		langs.add("af_ZA");
		langs.add("sq");
		langs.add("sq_AL");
		langs.add("ar");
		langs.add("ar_DZ");
		langs.add("ar_BH");
		langs.add("ar_EG");
		langs.add("ar_IQ");
		langs.add("ar_JO");
		langs.add("ar_KW");
		langs.add("ar_LB");
		langs.add("ar_LY");
		langs.add("ar_MA");
		langs.add("ar_OM");
		langs.add("ar_QA");
		langs.add("ar_SA");
		langs.add("ar_SY");
		langs.add("ar_TN");
		langs.add("ar_AE");
		langs.add("ar_YE");
		langs.add("hy");
		langs.add("hy_AM");
		langs.add("az");
		langs.add("az_AZ_Cyrl");
		langs.add("az_AZ_Latn");
		langs.add("eu");
		langs.add("eu_ES");
		langs.add("be");
		langs.add("be_BY");
		langs.add("bg");
		langs.add("bg_BG");
		langs.add("ca");
		langs.add("ca_ES");
		langs.add("zh_HK");
		langs.add("zh_MO");
		langs.add("zh_CN");
		langs.add("zh_CHS");
		langs.add("zh_SG");
		langs.add("zh_TW");
		langs.add("zh_CHT");
		langs.add("hr");
		langs.add("hr_HR");
		langs.add("cs");
		langs.add("cs_CZ");
		langs.add("da");
		langs.add("da_DK");
		langs.add("div");
		langs.add("div_MV");
		langs.add("nl");
		langs.add("nl_BE");
		langs.add("nl_NL");
		langs.add("en");
		langs.add("en_AU");
		langs.add("en_BZ");
		langs.add("en_CA");
		langs.add("en_CB");
		langs.add("en_IE");
		langs.add("en_JM");
		langs.add("en_NZ");
		langs.add("en_PH");
		langs.add("en_ZA");
		langs.add("en_TT");
		langs.add("en_GB");
		langs.add("en_US");
		langs.add("en_ZW");
		langs.add("et");
		langs.add("et_EE");
		langs.add("fo");
		langs.add("fo_FO");
		langs.add("fa");
		langs.add("fa_IR");
		langs.add("fi");
		langs.add("fi_FI");
		langs.add("fr");
		langs.add("fr_BE");
		langs.add("fr_CA");
		langs.add("fr_FR");
		langs.add("fr_LU");
		langs.add("fr_MC");
		langs.add("fr_CH");
		langs.add("gl");
		langs.add("gl_ES");
		langs.add("ka");
		langs.add("ka_GE");
		langs.add("de");
		langs.add("de_AT");
		langs.add("de_DE");
		langs.add("de_LI");
		langs.add("de_LU");
		langs.add("de_CH");
		langs.add("el");
		langs.add("el_GR");
		langs.add("gu");
		langs.add("gu_IN");
		langs.add("he");
		langs.add("he_IL");
		langs.add("hi");
		langs.add("hi_IN");
		langs.add("hu");
		langs.add("hu_HU");
		langs.add("is");
		langs.add("is_IS");
		langs.add("id");
		langs.add("id_ID");
		langs.add("it");
		langs.add("it_IT");
		langs.add("it_CH");
		langs.add("ja");
		langs.add("ja_JP");
		langs.add("kn");
		langs.add("kn_IN");
		langs.add("kk");
		langs.add("kk_KZ");
		langs.add("kok");
		langs.add("kok_IN");
		langs.add("ko");
		langs.add("ko_KR");
		langs.add("ky");
		langs.add("ky_KZ");
		langs.add("lv");
		langs.add("lv_LV");
		langs.add("lt");
		langs.add("lt_LT");
		langs.add("mk");
		langs.add("mk_MK");
		langs.add("ms");
		langs.add("ms_BN");
		langs.add("ms_MY");
		langs.add("mr");
		langs.add("mr_IN");
		langs.add("mn");
		langs.add("mn_MN");
		langs.add("no");
		langs.add("nb_NO");
		langs.add("nn_NO");
		langs.add("pl");
		langs.add("pl_PL");
		langs.add("pt");
		langs.add("pt_BR");
		langs.add("pt_PT");
		langs.add("pa");
		langs.add("pa_IN");
		langs.add("ro");
		langs.add("ro_RO");
		langs.add("ru");
		langs.add("ru_RU");
		langs.add("sa");
		langs.add("sa_IN");
		langs.add("sr_SP_Cyrl");
		langs.add("sr_SP_Latn");
		langs.add("sk");
		langs.add("sk_SK");
		langs.add("sl");
		langs.add("sl_SI");
		langs.add("es");
		langs.add("es_AR");
		langs.add("es_BO");
		langs.add("es_CL");
		langs.add("es_CO");
		langs.add("es_CR");
		langs.add("es_DO");
		langs.add("es_EC");
		langs.add("es_SV");
		langs.add("es_GT");
		langs.add("es_HN");
		langs.add("es_MX");
		langs.add("es_NI");
		langs.add("es_PA");
		langs.add("es_PY");
		langs.add("es_PE");
		langs.add("es_PR");
		langs.add("es_ES");
		langs.add("es_UY");
		langs.add("es_VE");
		langs.add("sw");
		langs.add("sw_KE");
		langs.add("sv");
		langs.add("sv_FI");
		langs.add("sv_SE");
		langs.add("syr");
		langs.add("syr_SY");
		langs.add("ta");
		langs.add("ta_IN");
		langs.add("tt");
		langs.add("tt_RU");
		langs.add("te");
		langs.add("te_IN");
		langs.add("th");
		langs.add("th_TH");
		langs.add("tr");
		langs.add("tr_TR");
		langs.add("uk");
		langs.add("uk_UA");
		langs.add("ur");
		langs.add("ur_PK");
		langs.add("uz");
		langs.add("uz_UZ_Cyrl");
		langs.add("uz_UZ_Latn");
		langs.add("vi");
		langs.add("vi_VN");
	}

	/**
	 * Primary key, set by the caller since no generator is declared; at most 50 characters and
	 * never null in the column.
	 */
	@Id
	@Column(name = "id_", nullable = false, length = 50)
	private String id;

	/**
	 * Limited to 10 characters, which the longest allowed codes such as "az_AZ_Cyrl" (2+1+2+1+4 =
	 * 10) exactly fill, so a longer new code would not fit this column.
	 */
	@Column(name = "lang_", nullable = false, length = 10)
	private String lang;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
    public String getLang() {
		return lang;
	}

	@Override
    public void setLang(String lang) {
		// Null is rejected as well because the list holds no null entry; when the exception is
		// thrown the field keeps its previous value.
		if (!langs.contains(lang)) {
			throw new SystemException("未知的语言代码："+lang);
		}
		this.lang = lang;
	}
	
}
