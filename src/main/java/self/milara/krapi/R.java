package self.milara.krapi;

public final class R {
    private R() {}

    public static final class bool {
        public static final int krapi_choicer=2131034115;
        public static final int krapi_redirector=2131034116;
        public static final int krapi_use_latex=2131034117;
        public static final int krapi_use_unicode=2131034118;
        public static final int show_ads=2131034120;
        public static final int show_share=2131034121;
        public static final int use_blurred=2131034122;
        private bool() {}
    }

    public static final class drawable {
        public static final int ic_action_collapse=2131230839;
        public static final int ic_action_expand=2131230840;
        public static final int ic_remove_session=2131230844;
        private drawable() {}
    }

    public static final class id {
        public static final int browser_button=2131296297;
        public static final int close_session=2131296320;
        public static final int latex_view=2131296374;
        public static final int pod=2131296413;
        public static final int pod_title=2131296414;
        public static final int session=2131296447;
        public static final int session_num=2131296448;
        public static final int share_button=2131296449;
        public static final int subpod_image=2131296474;
        public static final int subpod_text=2131296475;
        private id() {}
    }

    public static final class string {
        public static final int action_examples=2131689511;
        public static final int action_settings=2131689512;
        public static final int ads_banner_bottom=2131689513;
        public static final int ads_banner_top=2131689514;
        public static final int ads_device_id=2131689515;
        public static final int ads_interstitial=2131689516;
        public static final int arrow_sym=2131689519;
        public static final int at_parameter=2131689520;
        public static final int at_point=2131689521;
        public static final int banner_open=2131689522;
        public static final int banner_text=2131689523;
        public static final int button_cancel=2131689525;
        public static final int button_ok=2131689526;
        public static final int choicer_title=2131689529;
        public static final int complex_app_name=2131689548;
        public static final int complex_example=2131689549;
        public static final int derivative_app_name=2131689550;
        public static final int derivative_example=2131689551;
        public static final int diffequation_app_name=2131689552;
        public static final int diffsolve_example=2131689553;
        public static final int drawer_close=2131689554;
        public static final int drawer_open=2131689555;
        public static final int enter_my_expression=2131689556;
        public static final int eq_sym=2131689557;
        public static final int equation_app_name=2131689558;
        public static final int erd_message=2131689559;
        public static final int erd_no_thanks=2131689560;
        public static final int erd_rate_now=2131689561;
        public static final int erd_remind_me_later=2131689562;
        public static final int erd_title=2131689563;
        public static final int err_invalid_input=2131689564;
        public static final int err_try_again=2131689565;
        public static final int example_field=2131689566;
        public static final int fourier_app_name=2131689569;
        public static final int fourier_example=2131689570;
        public static final int inequation_app_name=2131689572;
        public static final int inequation_example=2131689573;
        public static final int info_choicer=2131689574;
        public static final int info_choicer_back=2131689575;
        public static final int info_in_progress=2131689576;
        public static final int info_starting=2131689577;
        public static final int integral_app_name=2131689578;
        public static final int integral_example=2131689579;
        public static final int krapi_base_pod=2131689580;
        public static final int krapi_base_url=2131689581;
        public static final int krapi_format=2131689582;
        public static final int krapi_graph_format=2131689583;
        public static final int krapi_lang=2131689584;
        public static final int krapi_secret_key=2131689585;
        public static final int krapi_user_agent=2131689586;
        public static final int krapi_version=2131689587;
        public static final int krapi_version_2=2131689588;
        public static final int limit_app_name=2131689589;
        public static final int limit_example=2131689590;
        public static final int long_err_try_again=2131689591;
        public static final int manyequations_app_name=2131689592;
        public static final int mathlogic_app_name=2131689593;
        public static final int mathlogic_example=2131689594;
        public static final int noads_button=2131689596;
        public static final int parameter_1_example=2131689599;
        public static final int parameter_2_example=2131689600;
        public static final int parameter_app_name=2131689601;
        public static final int plus_equation=2131689607;
        public static final int polyar_app_name=2131689608;
        public static final int polyar_example=2131689609;
        public static final int privacy_policy=2131689610;
        public static final int server_error=2131689619;
        public static final int share_body_prefix=2131689620;
        public static final int share_host=2131689621;
        public static final int share_mimetype=2131689622;
        public static final int share_path=2131689623;
        public static final int share_scheme=2131689624;
        public static final int share_subject=2131689625;
        public static final int share_title=2131689626;
        public static final int show_cauchy=2131689627;
        public static final int show_limits=2131689628;
        public static final int solve_1_example=2131689629;
        public static final int solve_2_example=2131689630;
        public static final int solve_button=2131689631;
        public static final int solve_example=2131689632;
        public static final int sum_sym=2131689634;
        public static final int sumofseries_app_name=2131689635;
        public static final int sumofseries_example=2131689636;
        public static final int taylor_app_name=2131689637;
        public static final int taylor_example=2131689638;
        public static final int to_extent=2131689639;
        public static final int xy_app_name=2131689640;
        public static final int xy_example=2131689641;
        private string() {}
    }

    public static final class mipmap {
        public static final int ic_browser_button=2131623939;
        public static final int ic_complex_button=2131623940;
        public static final int ic_derivative_button=2131623942;
        public static final int ic_diffequation_button=2131623944;
        public static final int ic_equation_button=2131623946;
        public static final int ic_integral_button=2131623950;
        public static final int ic_share_button=2131623956;
        private mipmap() {}
    }

    public static final class layout {
        public static final int image_subpod=2131492928;
        public static final int latex_session=2131492931;
        public static final int pod=2131492952;
        public static final int session=2131492956;
        public static final int text_subpod=2131492960;
        private layout() {}
    }

    public static final class integer {
        public static final int krapi_checker_attempts=2131361802;
        public static final int krapi_checker_timeout=2131361803;
        public static final int krapi_conn_timeout=2131361804;
        public static final int krapi_rendering_choices_pretty_lim=2131361805;
        public static final int krapi_rendering_pretty_lim=2131361806;
        private integer() {}
    }

    public static final class array {
        public static final int krapi_avail_pods=2130903040;
        public static final int krapi_fields=2130903041;
        private array() {}
    }

    public static final class style {
        public static final int krapi_example=2131755510;
        private style() {}
    }

    public static final class xml {
        public static final int krapi_complex_function=2131886081;
        public static final int krapi_derivative_one=2131886082;
        public static final int krapi_diffequation_one=2131886083;
        public static final int krapi_equation_many=2131886084;
        public static final int krapi_equation_one=2131886085;
        public static final int krapi_funcgraphs_parameter=2131886086;
        public static final int krapi_funcgraphs_polar=2131886087;
        public static final int krapi_funcgraphs_xy=2131886088;
        public static final int krapi_inequation_one=2131886089;
        public static final int krapi_integral_definite=2131886090;
        public static final int krapi_integral_indefinite=2131886091;
        public static final int krapi_limit_function=2131886092;
        public static final int krapi_mathlog_logic=2131886093;
        public static final int krapi_series_fourier=2131886094;
        public static final int krapi_series_sumof=2131886095;
        public static final int krapi_series_taylor=2131886096;
        public static final int network_security_config=2131886097;
        private xml() {}
    }
}
