/*
 * Shared table of the game's user-facing text, read by index.
 */
package unnamed;

public interface Messages {
   public static final String[] texts = new String[]{"成功！", "失败!", "返回", "上传", "开始游戏", "变玩家分数为19000", "关于", "积分换奖", "退出", "确认发送", "未上传的积分是：", "提示：积分最高可累积5000分。上传后方可继续累计。\n", "上传成功！您的未上传积分已清零。请继续努力。", "上传失败，请重新上传。", "确定", "积分为零不能上传!", "您本次游戏得分为：", "积分上传每次", "积分上传", "没用字符", "wap.portal.example", "兑换游戏金币积分为：", "已经保存！", "返回主菜单", "您的积分已超出5000分请立即上传，上传后方可继续累计。", "积分换奖请访问：\nwww.portal.example\n", "进入网站", "网站错误!", "元，不会产生其他费用。"};
   /**
    * Built from texts entries 4 to 8 by index, so inserting or removing earlier entries shifts the
    * menu.
    */
   public static final String[] menuLabels = new String[]{texts[4], texts[5], texts[6], texts[7], texts[8]};
}
