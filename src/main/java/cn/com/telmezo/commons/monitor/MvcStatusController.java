/*
 * Maps /monitor/mvc/status to a handler whose return value, null, is written as the response body
 * rather than being treated as a view name.
 */
package cn.com.telmezo.commons.monitor;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/monitor")
public class MvcStatusController {
    @RequestMapping("/mvc/status")
    @ResponseBody
    public String httpStatus() {
        return null;
    }
}
