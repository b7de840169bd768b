/*
 * Writes the number of unfinished messages reported by SimpleMessageQueue to the response as plain
 * decimal text, for example "12", and returns null so Struts does not forward.
 */
package jp.co.fenritia.insuite.common.action;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.system.message.impl.SimpleMessageQueue;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 未処理メッセージ数をテキストで返す。
 */
public class MessageQueueAction extends Action{

  /**
   * {@inheritDoc}
   */
  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm _actionForm,
      HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    long unFinished = SimpleMessageQueue.getUnFinished();
    PrintWriter out = response.getWriter();
    out.write(unFinished + "");
    out.flush();
    out.close();
    return null;
  }
}
